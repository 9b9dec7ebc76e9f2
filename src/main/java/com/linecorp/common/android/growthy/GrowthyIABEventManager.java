/*
 * Finds in-app purchases made through the Play Billing Library and queues each new one as a
 * purchase event, reaching the library only through reflection and dynamic proxies. The
 * constructor builds a billing client and starts a connection, and the state-listener proxy sets
 * mHasBillingService when setup succeeds. trackPurchaseData then queries in-app purchases.
 * filterPurchases keeps those under a day old whose token is not yet recorded, and
 * updateProductDetailsCache fills mProductDetails from a timed SharedPreferences cache or from an
 * async product details query. Finally each purchase plus its product details becomes one queued
 * event, and the queue is flushed once per batch. mProductDetails is shared between the cache
 * update and the send step, and the class and method lookups are cached in static maps.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GrowthyIABEventManager {

    private static final String TAG = "GrowthyIABEventManager";

    private static final String INAPP = "inapp";
    private static final String SUBSCRIPTION = "subs";

    /**
     * SkuDetails取得までのキャッシュデータの有効期限 [秒] デフォルト: 12時間
     */
    private static final int SKU_DETAIL_EXPIRE_TIME_SEC = 12 * 60 * 60;

    /**
     * 購入データを送信対象とする期間 [秒] デフォルト: 1日
     */
    private static final int PURCHASE_EXPIRE_TIME_SEC = 24 * 60 * 60;

    /**
     * 商品詳細キャッシュデータ削除までの時間 [秒] デフォルト: 24 * 7時間
     */
    private static final int CACHE_CLEAR_TIME_LIMIT_SEC = 24 * 60 * 60 * 7;

    /**
     * 購入定期更新の停止時間 [秒] デフォルト: 20分
     */
    private static final int PURCHASE_STOP_QUERY_TIME_SEC = 20 * 60;

    /**
     * Static cache shared by every instance, keyed by class name joined directly to method name.
     * Parameter types are not part of the key, so the first lookup for a name decides which
     * overload is reused afterwards.
     */
    private static final HashMap<String, Method> methodMap = new HashMap<>();
    /**
     * Static cache of classes loaded through the context class loader. Only successful loads are
     * stored, so a missing class is looked up again on each call.
     */
    private static final HashMap<String, Class<?>> classMap = new HashMap<>();

    private static final int MAX_QUERY_PURCHASE_NUM = 30;
    /**
     * Holds one "<epochSeconds>;<json>" string per product id, plus the LAST_CLEARED_TIME long
     * used by clearProductDetailsCache.
     */
    private static final String SKU_DETAILS_STORE = "com.linecorp.growthy.internal.SKU_DETAILS";
    /**
     * Maps each product id to the purchase token last accepted by filterPurchases, so a purchase
     * already reported is not queued again.
     */
    private static final String PURCHASE_INAPP_STORE = "com.linecorp.growthy.internal.PURCHASE";

    // SkuDetailsキャッシュの最終削除日時のキー
    private static final String LAST_CLEARED_TIME = "LAST_CLEARED_TIME";

    private final Context appContext;

    /**
     * Set true only when setup finishes with response code 0 and false on disconnect.
     * trackPurchaseData does nothing while it is false.
     */
    private Boolean mHasBillingService = false;
    /**
     * Still null when the constructor calls newBuilder. That call is static, so Method.invoke
     * ignores the null target.
     */
    private Object mBillingClient = null;
    private Object mProxyInstance = null;
    /**
     * Allows one automatic reconnect per successful setup: it is cleared before reconnecting and
     * set again only on a successful setup, so repeated failed connections do not loop.
     */
    private Boolean mShouldRetryConnect = true;
    /**
     * Maps product id to product detail JSON. updateProductDetailsCache replaces it, and
     * sendPurchaseLogByJsonList reads it afterwards.
     */
    private Map<String, String> mProductDetails;

    private static final String QUERY_PRODUCT_DETAILS_PARAMS_PRODUCT = "com.android.billingclient.api.QueryProductDetailsParams$Product";
    /**
     * Nested builder class, named with the JVM "$" separator so it can be loaded by name.
     */
    private static final String QUERY_PRODUCT_DETAILS_PARAMS_PRODUCT_BUILDER = QUERY_PRODUCT_DETAILS_PARAMS_PRODUCT+"$Builder";
    private static final String QUERY_PRODUCT_DETAILS_PARAMS_BUILDER = "com.android.billingclient.api.QueryProductDetailsParams$Builder";
    private static final String PRODUCT_DETAILS_ONE_TIME_PURCHASE_OFFER_DETAILS = "com.android.billingclient.api.ProductDetails$OneTimePurchaseOfferDetails";
    private static final String QUERY_PRODUCT_DETAILS_PARAMS = "com.android.billingclient.api.QueryProductDetailsParams" ;
    private static final String QUERY_PURCHASES_PARAMS_BUILDER = "com.android.billingclient.api.QueryPurchasesParams$Builder";
    private static final String QUERY_PURCHASES_PARAMS = "com.android.billingclient.api.QueryPurchasesParams";
    private static final String PURCHASE = "com.android.billingclient.api.Purchase";
    //google billing library 5
    private static final String BILLING_CLIENT_BUILDER_V5 = "com.android.billingclient.api.BillingClient$Builder";
    private static final String BILLING_CLIENT_V5 = "com.android.billingclient.api.BillingClient";
    private static final String PURCHASES_UPDATED_LISTENER_V5 = "com.android.billingclient.api.PurchasesUpdatedListener";
    private static final String PURCHASES_RESPONSE_LISTENER_V5 = "com.android.billingclient.api.PurchasesResponseListener";
    private static final String BILLING_CLIENT_STATE_LISTENER_V5 = "com.android.billingclient.api.BillingClientStateListener";
    private static final String BILLING_RESULT_V5 = "com.android.billingclient.api.BillingResult";
    private static final String GET_RESPONSE_CODE_V5 = "getResponseCode";
    private static final String BUILD_V5 = "build";
    private static final String START_CONNECTION_V5 = "startConnection";
    private static final String QUERY_PRODUCT_DETAILS_ASYNC_V5 = "queryProductDetailsAsync";
    private static final String NEW_BUILDER_V5 = "newBuilder";
    private static final String PRODUCT_DETAILS_RESPONSE_LISTENER_V5 = "com.android.billingclient.api.ProductDetailsResponseListener";
    private static final String SET_PRODUCT_ID = "setProductId";
    private static final String SET_PRODUCT_TYPE = "setProductType";
    private static final String SET_PRODUCT_LIST = "setProductList";
    private static final String PRODUCT_DETAILS_V5 = "com.android.billingclient.api.ProductDetails";
    private static final String IS_READY_V5 = "isReady";
    private static final String ENABLE_PENDING_PURCHASES_V5 = "enablePendingPurchases";
    private static final String SET_LISTENER_V5 = "setListener";
    private static final String QUERY_PURCHASES_ASYNC_V5 = "queryPurchasesAsync";
    private static final String GET_ORIGINAL_JSON_V5 = "getOriginalJson";

    private static final String GET_PRODUCT_ID = "getProductId";
    private static final String GET_PRODUCT_TYPE = "getProductType";
    private static final String GET_TILE = "getTitle";
    private static final String GET_DESCRIPTION = "getDescription";
    private static final String GET_ONE_TIME_PURCHASE_OFFER_DETAILS = "getOneTimePurchaseOfferDetails";
    private static final String GET_PRICE_AMOUNT_MICROS = "getPriceAmountMicros";
    private static final String GET_PRICE_CURRENCY_CODE = "getPriceCurrencyCode";

    /**
     * Builds the client by reflection in the order newBuilder(context), enablePendingPurchases,
     * setListener, build, then starts connecting. If either listener interface cannot be loaded it
     * returns before build, so mBillingClient stays null, no connection starts, and
     * trackPurchaseData keeps returning early.
     */
    public GrowthyIABEventManager(Context context) {
        appContext = context;
        GLog.d(TAG, "Start BillingClient Initializing.");
        Object builder = invokeMethod(context, BILLING_CLIENT_V5, NEW_BUILDER_V5, mBillingClient, new Object[]{context}, new Class[]{Context.class});
        // Each builder call returns the builder, which is passed along as the target of the next
        // call.
        builder = invokeMethod(context, BILLING_CLIENT_BUILDER_V5, ENABLE_PENDING_PURCHASES_V5, builder, null, null);

        Class<?> purchasesUpdatedListenerClass;
        Class<?> clazz;
        try {
            purchasesUpdatedListenerClass = Class.forName(PURCHASES_UPDATED_LISTENER_V5);
            clazz = Class.forName(BILLING_CLIENT_STATE_LISTENER_V5);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }

        // This purchases-updated listener only logs. Purchases are collected later by querying,
        // not from this callback.
        builder = invokeMethod(context, BILLING_CLIENT_BUILDER_V5, SET_LISTENER_V5, builder, new Object[]{
                Proxy.newProxyInstance(
                        purchasesUpdatedListenerClass.getClassLoader(),
                        new Class[]{purchasesUpdatedListenerClass},
                        new InvocationHandler() {

                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                if (method.getName().equals("onPurchasesUpdated")) {
                                    GLog.i(TAG, "on Purchases Updated");
                                }
                                return null;
                            }
                        }
                )
        }, new Class[]{purchasesUpdatedListenerClass});

        // The built client is the target of every later billing call in this class.
        mBillingClient = invokeMethod(context, BILLING_CLIENT_BUILDER_V5, BUILD_V5,  builder, null, null);

        // Kept in a field so that each reconnect passes the same state listener to
        // startConnection.
        mProxyInstance = Proxy.newProxyInstance(
                clazz.getClassLoader(),
                new Class[]{clazz},
                new InvocationHandler(){
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable{
                        if (method.getName().equals("onBillingSetupFinished")) {
                            Object billingResult = args[0];
                            // The response code is read reflectively, and 0 is the library's OK
                            // code. A null result from failed reflection leaves the service marked
                            // unavailable.
                            Integer responseCode = (Integer)invokeMethod(context,BILLING_RESULT_V5,GET_RESPONSE_CODE_V5,billingResult,null,null);
                            if (responseCode != null && responseCode == 0) {
                                GLog.i(TAG, "Billing Client Connected.");
                                mHasBillingService = true;
                                mShouldRetryConnect = true;
                            }
                        } else if (method.getName().equals("onBillingServiceDisconnected")) {
                            GLog.d(TAG, "Billing Client Disonnected, try to reconnect");
                            mHasBillingService = false;
                            // Example: setup succeeds and the flag is true; a disconnect clears it
                            // and reconnects once; if that attempt also disconnects without
                            // success, no further reconnect happens until a later success sets the
                            // flag again.
                            if (mShouldRetryConnect) {
                                mShouldRetryConnect = false;
                                tryConnectBillingServiceV3(context);
                            }
                        }
                        return null;
                    }
                }
        );
        // The connection result arrives later on the state listener, so until then
        // trackPurchaseData sees mHasBillingService false and returns.
        tryConnectBillingServiceV3(context);

    }

    private void tryConnectBillingServiceV3(Context context) {
        Class<?> clazz;
        try {
            // The listener interface is loaded again only because getDeclaredMethod needs it as
            // the parameter type of startConnection.
            clazz = Class.forName(BILLING_CLIENT_STATE_LISTENER_V5);
        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }
        Object[] args = new Object[]{ mProxyInstance };
        Class<?>[] classes = new Class[]{clazz};
        invokeMethod(context, BILLING_CLIENT_V5, START_CONNECTION_V5, mBillingClient, args, classes);
    }

    private final SharedPreferences getSkuDetailSharedPrefs(Context context){
        // Uses the application context, so the same store is opened whatever context is passed in.
        return context.getApplicationContext().getSharedPreferences(SKU_DETAILS_STORE, Context.MODE_PRIVATE);
    }

    private final SharedPreferences getPurchaseInappSharedPrefs(Context context){
        return context.getApplicationContext().getSharedPreferences(PURCHASE_INAPP_STORE, Context.MODE_PRIVATE);
    }

    /**
     * 購入データのJSONリストから商品IDのリストを取得する
     * @param purchases 購入データのJSONリスト
     */
    private ArrayList<String> getProductIdListByPurchaseJsonList(ArrayList<JSONObject> purchases){
        // Entries without a productId are logged and skipped, so the result can be shorter than
        // the input.
        ArrayList<String> productIdList = new ArrayList<String>();
        for (JSONObject jsonObject: purchases) {
            try {
                productIdList.add(jsonObject.getString("productId"));
            } catch (JSONException e){
                GLog.e(TAG, "product id fetch error.");
            }
        }
        return productIdList;
    }

    /**
     * Calls updateListener synchronously when every id is already cached, otherwise only after the
     * async product query answers. With no product ids it returns without calling the listener, so
     * nothing is sent and the queue is not flushed.
     */
    private void updateProductDetailsCache(final Context context, final ArrayList<JSONObject> purchases, final boolean subscriptions, UpdateProductDetailsCacheListener updateListener){
        ArrayList<String> productIdList = getProductIdListByPurchaseJsonList(purchases);

        // 購入データなし
        if(productIdList.isEmpty()){
            GLog.d(TAG, "no purchase data.");
            return;
        }

        // まずキャッシュがあるか確認
        mProductDetails = readProductDetailsFromCache(context,productIdList);
        final Map<String, String> productDetails = mProductDetails;
        final ArrayList<String> unseenList = new ArrayList<String>();

        // キャッシュ未存在リストを作成
        for (String productId: productIdList){
            if(!productDetails.containsKey(productId)){
                unseenList.add(productId);
            }
        }

        // 全て商品詳細情報がキャッシュに存在する場合
        if(unseenList.isEmpty()){
            GLog.i(TAG, "All productId were cached");
            updateListener.onUpdated();
        }else{
            // Only uncached ids are queried. The only caller passes subscriptions as false, so
            // they are queried as "inapp".
            queryProductDetailsFromGoogle(context, unseenList, subscriptions, new queryProductDetailsFromGoogleListener() {
                @Override
                public void onResponse(Map<String, String> productDetailsInfo) {
                    GLog.i(TAG, "Cache ProductDetails");
                    // Newly fetched details are persisted with the current time and merged into
                    // mProductDetails. Ids the query did not return stay absent, and their
                    // purchases later get a null detail string.
                    writeProductDetailsToCache(context, productDetailsInfo);
                    mProductDetails.putAll(productDetailsInfo);
                    updateListener.onUpdated();
                }
            });
        }
    }

    /**
     * Google へ Product Detailsのクエリーを出す部分
     */
    private void queryProductDetailsFromGoogle(final Context context, final ArrayList<String> productIdList, boolean isSubs, final queryProductDetailsFromGoogleListener updateListener){
        GLog.i(TAG, "queryProductDetailsFromGoogle");
        Class<?> queryProductDetailsParamsClass = null;
        Class<?> productDetailsResponseListenerClass = null;
        // Both classes are needed as parameter types when looking up queryProductDetailsAsync. If
        // either is missing the method returns and updateListener is not called.
        try {
            queryProductDetailsParamsClass = Class.forName(QUERY_PRODUCT_DETAILS_PARAMS);
            productDetailsResponseListenerClass = Class.forName(PRODUCT_DETAILS_RESPONSE_LISTENER_V5);

        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }
        List<Object> productList = new ArrayList<Object>();
        for(String productId : productIdList) {
            // Read inside out: Product.newBuilder(), then setProductId(id), then
            // setProductType("subs" or "inapp"), then build(). Each step's result is the target of
            // the next.
            Object item = invokeMethod(context, QUERY_PRODUCT_DETAILS_PARAMS_PRODUCT_BUILDER, BUILD_V5, invokeMethod(context, QUERY_PRODUCT_DETAILS_PARAMS_PRODUCT_BUILDER, SET_PRODUCT_TYPE, invokeMethod(context, QUERY_PRODUCT_DETAILS_PARAMS_PRODUCT_BUILDER, SET_PRODUCT_ID, invokeMethod(context, QUERY_PRODUCT_DETAILS_PARAMS_PRODUCT, NEW_BUILDER_V5, null, null, null), new Object[]{productId}, new Class[]{String.class}), new Object[]{isSubs ? SUBSCRIPTION : INAPP}, new Class[]{String.class}), null, null);
            productList.add(item);
        }

        // Same pattern for the request: QueryProductDetailsParams.newBuilder(), then
        // setProductList(list), then build().
        Object queryProductDetailsParams = invokeMethod(context, QUERY_PRODUCT_DETAILS_PARAMS_BUILDER, BUILD_V5, invokeMethod(context, QUERY_PRODUCT_DETAILS_PARAMS_BUILDER, SET_PRODUCT_LIST, invokeMethod(context, QUERY_PRODUCT_DETAILS_PARAMS, NEW_BUILDER_V5, null, null, null), new Object[]{productList}, new Class[]{List.class}), null, null);

        Object productDetailsResponseListener = Proxy.newProxyInstance(
                productDetailsResponseListenerClass.getClassLoader(),
                new Class[]{productDetailsResponseListenerClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onProductDetailsResponse")) {
                            GLog.i(TAG, ">>> onProductDetailsResponse");
                            Object billingResult = args[0];
                            // A null list counts as a failed query: the response code is logged
                            // and updateListener is not called.
                            if (args[1] == null) {
                                GLog.e(TAG, "onProductDetailsResponse failed billingResult.getResponseCode() = " + String.valueOf(invokeMethod(context, BILLING_RESULT_V5, GET_RESPONSE_CODE_V5, billingResult, null, null)));
                                return null;
                            }
                            Map<String, String> productDetailsInfo = new HashMap<String, String>();

                            List<?> productDetailsList = (List<?>) args[1];
                            GLog.i(TAG, "productDetailsList.size() = " + productDetailsList.size());

                            // Results are keyed by the ProductDetails' own product id. Entries
                            // that fail conversion are skipped, so the map can hold fewer ids than
                            // were requested.
                            for (Object productDetail : productDetailsList) {
                                String targetProductId = (String)invokeMethod(context, PRODUCT_DETAILS_V5, GET_PRODUCT_ID, productDetail, null, null);
                                try {
                                    String detailInfo = convertToJsonStr(context, productDetail);
                                    productDetailsInfo.put(targetProductId, detailInfo);
                                }catch(JSONException e){
                                    GLog.e(TAG, "ProductDetails to JsonStr error. productId:" + targetProductId);
                                    GLog.e(TAG, e.getMessage());
                                }
                            }
                            // Called even when the map is empty, so the send step still runs for
                            // this batch.
                            updateListener.onResponse(productDetailsInfo);
                            GLog.i(TAG, "<<< onProductDetailsResponse");
                        }
                        return null;
                    }
                });
        GLog.i(TAG, "queryProductDetailsAsync");
        Object[] args = new Object[]{queryProductDetailsParams, productDetailsResponseListener};
        Class<?>[] classes = new Class[]{queryProductDetailsParamsClass, productDetailsResponseListenerClass};
        // Returns at once; the proxy above receives the answer later.
        invokeMethod(context, BILLING_CLIENT_V5, QUERY_PRODUCT_DETAILS_ASYNC_V5, mBillingClient, args, classes);
    }

    private String convertToJsonStr(Context context, Object productDetail) throws JSONException{
        // The keys written here are the same keys sendPurchaseLog reads back from the cached
        // string.
        JSONObject obj = new JSONObject();
        obj.put("type", (String)invokeMethod(context, PRODUCT_DETAILS_V5, GET_PRODUCT_TYPE, productDetail, null, null));
        obj.put("title", (String)invokeMethod(context, PRODUCT_DETAILS_V5, GET_TILE, productDetail, null, null));
        obj.put("description", (String)invokeMethod(context, PRODUCT_DETAILS_V5, GET_DESCRIPTION, productDetail, null, null));
        Object oneTimePurchaseOfferDetails = invokeMethod(context, PRODUCT_DETAILS_V5, GET_ONE_TIME_PURCHASE_OFFER_DETAILS, productDetail, null, null);
        // The (long) cast unboxes the reflective result, so a null there throws
        // NullPointerException instead of the declared JSONException.
        obj.put("price_amount_micros", (long)invokeMethod(context, PRODUCT_DETAILS_ONE_TIME_PURCHASE_OFFER_DETAILS, GET_PRICE_AMOUNT_MICROS, oneTimePurchaseOfferDetails, null, null));
        obj.put("price_currency_code", (String)invokeMethod(context, PRODUCT_DETAILS_ONE_TIME_PURCHASE_OFFER_DETAILS, GET_PRICE_CURRENCY_CODE, oneTimePurchaseOfferDetails, null, null));
        return obj.toString();
    }

    private void sendPurchaseLogByJsonList(ArrayList<JSONObject> purchases){
        // Every purchase is sent with whatever detail mProductDetails holds for its id, then the
        // queue is flushed once for the whole batch.
        GLog.i(TAG, "sendPurchaseLogs purchasesList.size() = " + purchases.size());

        for (JSONObject jsonObject: purchases) {
            try {
                // The detail may be null when neither the cache nor the query supplied the
                // product.
                String productDetailStr = mProductDetails.get(jsonObject.getString("productId"));
                sendPurchaseLog(jsonObject, productDetailStr);
            } catch (JSONException e){
                GLog.e(TAG, "failed to fetch product id.");
            }
        }
        GrowthyManager.flushPurchaseQueue();
    }

    interface UpdateProductDetailsCacheListener{
        void onUpdated();
    }
    interface queryProductDetailsFromGoogleListener{
        void onResponse(Map<String, String> productDetailsInfos);
    }

    private Map<String, String> readProductDetailsFromCache(Context context, ArrayList<String> productIdList) {
        GLog.i(TAG, "readProductDetailsFromCache");
        // Builds a new map on each call; ids with no entry or an expired entry are left out.
        Map<String, String> productDetailsInfo = new HashMap<>();
        long current_time_sec = System.currentTimeMillis()/1000;

        SharedPreferences sharedPrefs = getSkuDetailSharedPrefs(context);
        for(String productId : productIdList){
            String cacheData = sharedPrefs.getString(productId, null);
            if(cacheData != null) {
                // The limit of 2 splits only at the first ';', so semicolons inside the JSON stay
                // in splitData[1].
                String[] splitData = cacheData.split(";", 2);
                long cache_time_sec = Long.parseLong(splitData[0]);
                // Example: cached at 1000 s, now 44199 s gives an age of 43199 < 43200, so the
                // entry is used; at 44200 s it is not, and the id is queried again.
                if (current_time_sec - cache_time_sec < SKU_DETAIL_EXPIRE_TIME_SEC) {
                    // 使うSkuDetailsとして登録
                    productDetailsInfo.put(productId, splitData[1]);
                }
            }
        }
        return productDetailsInfo;
    }

    private void writeProductDetailsToCache(Context context, Map<String, String> productDetailsInfo) {
        GLog.i(TAG, "writeProductDetailsToCache");
        // One timestamp is shared by the whole batch, and each write replaces any older entry for
        // the same id.
        long current_time_sec = System.currentTimeMillis()/1000;

        SharedPreferences.Editor prefEditor = getSkuDetailSharedPrefs(context).edit();
        for (Map.Entry<String, String> entry: productDetailsInfo.entrySet()) {
            prefEditor.putString(entry.getKey(), current_time_sec + ";" +  entry.getValue());
        }
        // apply() updates the in-memory store at once and writes to disk in the background.
        prefEditor.apply();
    }

    /**
     * アプリ内購入の購入データを問い合わせ、未送信の購入ログを送信する
     */
    private void trackPurchasesDataImpl(final Context context){
        GLog.i(TAG, ">>> trackPurchasesDataImpl");
        // The client is asked directly whether it is ready; a null reply from failed reflection
        // counts as not ready.
        Boolean ready = (Boolean)invokeMethod(context, BILLING_CLIENT_V5, IS_READY_V5, mBillingClient, null, null);
        if(ready == null || !ready) {
            GLog.d(TAG, "In App Billing Client is not ready.");
            return;
        }
        Class<?> queryPurchaseParamsClass = null;
        Class<?> purchaseResponseListenerClass = null;
        try {
            queryPurchaseParamsClass = Class.forName(QUERY_PURCHASES_PARAMS);
            purchaseResponseListenerClass = Class.forName(PURCHASES_RESPONSE_LISTENER_V5);

        } catch (ClassNotFoundException e) {
            GLog.e(TAG, e.toString());
            return;
        }
        // Built as QueryPurchasesParams.newBuilder(), then setProductType("inapp"), then build().
        // Only in-app purchases are queried, so subscriptions are not reported by this path.
        Object queryPurchaseParams = invokeMethod(context, QUERY_PURCHASES_PARAMS_BUILDER, BUILD_V5, invokeMethod(context, QUERY_PURCHASES_PARAMS_BUILDER, SET_PRODUCT_TYPE, invokeMethod(context, QUERY_PURCHASES_PARAMS, NEW_BUILDER_V5, null, null, null), new Object[]{INAPP}, new Class[]{String.class}), null, null);
        Object purchasesResponseListener = Proxy.newProxyInstance(
                purchaseResponseListenerClass.getClassLoader(),
                new Class[]{purchaseResponseListenerClass},
                new InvocationHandler(){
                    @SuppressWarnings("unchecked")
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("onQueryPurchasesResponse")) {
                            GLog.i(TAG, ">>> onQueryPurchasesResponse");
                            Object billingResult = args[0];

                            // A null purchase list is treated as a failed query: the response code
                            // is logged and nothing is sent.
                            if(args[1] == null) {
                                GLog.e(TAG, "onQueryPurchasesResponse args1 is null billingResult.getResponseCode() = " + String.valueOf(invokeMethod(context, BILLING_RESULT_V5, GET_RESPONSE_CODE_V5, billingResult, null, null)));
                                return null;
                            }

                            List<?> purchasesList = (List<?>) args[1];
                            if (purchasesList == null) {
                                GLog.i(TAG, "queryPurchases: null purchase list");
                                return null;
                            } else {
                                GLog.i(TAG, "purchasesList.size() = " + purchasesList.size());
                            }

                            ArrayList<String> purchaseJsonList = new ArrayList<String>();
                            for (Object purchase: purchasesList) {
                                // The purchase's JSON is later parsed for productId, purchaseTime,
                                // purchaseToken and orderId.
                                String json = (String)invokeMethod(context, PURCHASE, GET_ORIGINAL_JSON_V5, purchase, null, null);
                                GLog.d(TAG, json);
                                purchaseJsonList.add(json);
                            }
                            // filterPurchases records the tokens before product details are
                            // fetched or events are queued.
                            final ArrayList<JSONObject> filteredPurchasesList = filterPurchases(context, purchaseJsonList);
                            GLog.i(TAG, "set filteredPurchasesList size() = " + filteredPurchasesList.size());
                            UpdateProductDetailsCacheListener updateListener = new UpdateProductDetailsCacheListener(){
                                @Override
                                public void onUpdated() {
                                    sendPurchaseLogByJsonList(filteredPurchasesList);
                                }
                            };
                            // The listener sends the batch only after details are cached or
                            // fetched. subscriptions is false to match the "inapp" purchase query.
                            updateProductDetailsCache(appContext,filteredPurchasesList,false,updateListener);
                            GLog.i(TAG, "<<< onQueryPurchasesResponse");
                        }
                        return null;
                    }
                }
        );
        GLog.i(TAG, "queryPurchasesAsync");
        Object[] args = new Object[]{queryPurchaseParams, purchasesResponseListener};
        Class<?>[] queryPurchasesClasses = new Class[]{queryPurchaseParamsClass, purchaseResponseListenerClass};
        invokeMethod(context, BILLING_CLIENT_V5, QUERY_PURCHASES_ASYNC_V5, mBillingClient, args, queryPurchasesClasses);
        GLog.i(TAG, "<<< trackPurchasesDataImpl");
    }

    /**
     * Keeps purchases under a day old whose token differs from the one stored for their product
     * id, and records each kept token. Example: now 200000 s and purchaseTime 100000000 ms gives
     * 100000 s, an age of 100000 > 86400, so that purchase is dropped.
     */
    private ArrayList<JSONObject> filterPurchases(Context context, ArrayList<String> purchases) {
        SharedPreferences sharedPrefs = getPurchaseInappSharedPrefs(context);
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        // Changes go through one editor that is applied after the loop, so comparisons in this
        // batch see only tokens stored by earlier batches.
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        long current_time_sec = System.currentTimeMillis()/1000;

        for (String purchaseJson: purchases) {
            try {
                JSONObject jsonObject = new JSONObject(purchaseJson);
                String productId = jsonObject.getString("productId");

                // check if purchaseToken has already been sent.
                long purchaseTime = jsonObject.getLong("purchaseTime");
                String purchaseToken = jsonObject.getString("purchaseToken");
                if((current_time_sec-(purchaseTime/1000)) > PURCHASE_EXPIRE_TIME_SEC){
                    // 期限切れの購入データは送信しない
                    continue;
                }
                // Only one token is kept per product id, so a newer purchase of the same product
                // replaces the older token.
                if (sharedPrefs.getString(productId, "").equals(purchaseToken)) {
                    GLog.i(TAG, "already send: " + purchaseToken);
                    continue;
                }

                prefsEditor.putString(productId, purchaseToken);
                result.add(jsonObject);
            } catch (JSONException e) {
                GLog.e(TAG, "parsing purchase failure: ", e);
            }
        }
        prefsEditor.apply();
        return result;
    }

    /**
     * Looks up the method on that exact class with getDeclaredMethod, so inherited methods are not
     * found. A failed lookup returns null and is not cached.
     */
    private Method getMethod(Class<?> targetClass, String methodName, Class<?>[] classes) {
        GLog.always(TAG, "Enter getMethod~~~~~~~~~~~~~~~~");
        GLog.always(TAG, targetClass.getName() + " - " + methodName);
        Method method = null;
        String key = targetClass.getName() + methodName;

        method = methodMap.get(key);

        if (method != null) {
            GLog.always(TAG, "Found in the methodMap and return");
            return method;
        }

        try {
            method = targetClass.getDeclaredMethod(methodName, classes);
            methodMap.put(key, method);
        } catch (NoSuchMethodException e) {
            GLog.always(TAG, targetClass.getName() + "." + methodName + " method not found!!!", e);
        }
        return method;
    }

    /**
     * Loads through the context's class loader rather than Class.forName, and returns null when
     * the class is absent.
     */
    private Class<?> getClass(Context context, String className){
        Class<?> targetClass = classMap.get(className);
        if (targetClass != null) {
            return targetClass;
        }

        try {
            targetClass = context.getClassLoader().loadClass(className);
            classMap.put(className, targetClass);
        } catch (ClassNotFoundException e) {
            GLog.always(TAG, className + " is not available, please add " + className + " to the project.", e);
        }
        return targetClass;
    }

    /**
     * Returns null when the class or method is missing or invoke throws IllegalAccessException or
     * InvocationTargetException, so callers cannot tell a null result from a failure. Static
     * methods such as newBuilder take a null object.
     */
    private Object invokeMethod(Context context, String className, String methodName, Object object, Object[] args, Class<?>[] classes) {
        Class<?> targetClass = getClass(context, className);

        if (targetClass == null) {
            return null;
        }
        Method method = getMethod(targetClass, methodName, classes);

        if (method == null) {
            return null;
        }

        Object result = null;

        if (object != null) {
            // Throws ClassCastException if object is not an instance of the named class.
            object = targetClass.cast(object);
        }

        try {
            // A null args array is accepted for methods without parameters.
            result = method.invoke(object, args);
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return result;
    }

    /**
     * 一定期間ごとに商品詳細キャッシュを全て削除する
     */
    private void clearProductDetailsCache(Context context) {
        long current_time_sec = System.currentTimeMillis()/1000;
        SharedPreferences sharedPrefs = getSkuDetailSharedPrefs(context);
        long cache_cleared_time_sec = sharedPrefs.getLong(LAST_CLEARED_TIME,0);

        if(cache_cleared_time_sec==0){
            sharedPrefs.edit().putLong(LAST_CLEARED_TIME, current_time_sec).apply();
        }else if((current_time_sec-cache_cleared_time_sec)>CACHE_CLEAR_TIME_LIMIT_SEC){
            // Editor applies clear() before the puts in the same edit, so the new stamp survives
            // the clear.
            sharedPrefs.edit().clear().putLong(LAST_CLEARED_TIME, current_time_sec).apply();
        }
    }

    /**
     * Any missing purchase or product field throws JSONException, so that purchase is logged and
     * not queued. Events are only queued here; the caller flushes them.
     */
    private void sendPurchaseLog(JSONObject purchase, String productDetailStr){
        try {
            JSONObject productDetail = new JSONObject(productDetailStr);

            GLog.d(TAG, purchase.toString() + " This is the final sent purchase log");
            GLog.d(TAG, productDetailStr.toString() + " This is the final sent product info");

            // purchase info
            String orderId =  purchase.getString("orderId");
            String productId = purchase.getString("productId");
            long purchaseTime = purchase.getLong("purchaseTime");
            String purchaseToken = purchase.getString("purchaseToken");

            // product detail
            String productType = productDetail.getString("type");
            long price_amount_micros = productDetail.getLong("price_amount_micros");
            String price_currency_code = productDetail.getString("price_currency_code");
            String title = productDetail.getString("title");
            String description = productDetail.getString("description");


            JSONObject event = new JSONObject();
            event.put("store", "gp");
            event.put("status", "1");
            event.put("order_no", orderId);
            event.put("product_id", productId);
            // "1" marks an in-app product type; any other type becomes "2".
            event.put("product_type", (productType.equals(INAPP)) ? "1" : "2");
            double micros = (double)price_amount_micros;
            // Micros are millionths of the currency unit: 1990000 micros gives a price of 1.99.
            double price = micros / 1000000;
            event.put("price", price);
            event.put("currency", price_currency_code);
            event.put("product_name", title);
            event.put("product_desc", description);
            event.put("txn_time", purchaseTime);
            event.put("receipt", purchaseToken);

            event.put("__sdk_collected__", true);
            GrowthyManager.enquePurchaseEvent(event);
        }catch (JSONException e){
            GLog.e(TAG, "purchase info send error.");
            GLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Entry point for callers. It does nothing until the billing setup callback has reported
     * success.
     */
    public void trackPurchaseData(){
        GLog.d(TAG, "track purchase data.");
        GLog.d(TAG, "mHasBillingService = " +mHasBillingService.toString());
        if(!mHasBillingService){
            GLog.d(TAG, "No any App Billing Service.");
            return;
        }

        GLog.d(TAG, "track purchase data in Billing Client V5.");
        trackPurchasesDataImpl(appContext);
    }
}
