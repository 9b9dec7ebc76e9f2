package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryFriendListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's door to UniSDK: starts it with the activity, forwards the activity's lifecycle to the channel
 * plug-ins, gives the engine its UniSDK calls (the static methods below, run on the UI thread) and hands the
 * plug-ins' results to the engine through the native callbacks.
 */
public class Channel implements OnFinishInitListener, OnLoginDoneListener, OnLogoutDoneListener,
        OnOrderCheckListener, OnExtendFuncListener, QueryFriendListener {
    private static final String TAG = "Messiah Channel";
    /**
     * Static so the engine's static calls can reach it; each new Channel replaces it, and until
     * one is built those calls fail on null.
     */
    private static Activity m_activity;

    public Channel(Activity activity) {
        m_activity = activity;
    }

    /** Creates the plug-ins that the app's UniSDK config names. */
    public void preinitialize() {
        SdkMgr.init(m_activity);
    }

    /** Registers the result listeners, then inits every plug-in; the main channel's code reaches the engine. */
    public void initialize() {
        // Runs before ntInit, so the native side is registered before any result comes back
        // through the Native callbacks.
        NativeRegisterClass();
        SdkBase uni = SdkMgr.getInst();
        uni.setLoginListener(this, 1);
        uni.setLogoutListener(this, 1);
        uni.setOrderListener(this, 1);
        uni.setExtendFuncListener(this, 1);
        uni.setQueryFriendListener(this, 1);
        // The result of init arrives through finishInit.
        uni.ntInit(this);
    }

    // ---- the engine's calls ----
    private static void onUiThread(Runnable job) {
        // From another thread the job is posted and the engine's call returns before UniSDK acts;
        // on the UI thread it runs at once.
        m_activity.runOnUiThread(job);
    }

    public static void login() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntLogin(); } });
    }

    public static void logout() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntLogout(); } });
    }

    public static void switchAccount() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntSwitchAccount(); } });
    }

    /** Opens the account's user centre. */
    public static void openManager() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntOpenManager(); } });
    }

    /** Binds a guest account to a sign-in channel. */
    public static void guestBind() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntGuestBind(); } });
    }

    /**
     * Buys a product: {"productId", "productName", "price", "currency", "count", "orderId"}. The result comes
     * back through NativeOnOrderCheckDone as the same keys plus "orderChannel", "orderStatus", "errReason".
     */
    public static void checkOrder(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // productId is required: without it getString throws, the error is only logged and no
            // order starts.
            final OrderInfo order = new OrderInfo(jo.getString("productId"));
            order.setProductName(jo.optString("productName"));
            // A missing price gives 0 and a missing count gives 1; optString turns a missing name,
            // currency or orderId into "".
            order.setProductCurrentPrice((float) jo.optDouble("price", 0));
            order.setOrderCurrency(jo.optString("currency"));
            order.setCount(jo.optInt("count", 1));
            order.setOrderId(jo.optString("orderId"));
            // The order is built on the caller's thread; only the purchase itself moves to the UI
            // thread.
            onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntCheckOrder(order); } });
        } catch (JSONException e) {
            // Bad JSON reaches the engine as nothing: no NativeOnOrderCheckDone follows.
            Log.e(TAG, "checkOrder: " + e.getMessage());
        }
    }

    /** Sends the role set with setPropStr("USERINFO_*", ...) to the account server. */
    public static void upLoadUserInfo() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntUpLoadUserInfo(); } });
    }

    public static void gameLoginSuccess() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntGameLoginSuccess(); } });
    }

    /** A plug-in command, {"methodId": ..., "channel": optional plug-in}; answers come through NativeOnExtendFuncCall. */
    public static void extendFunc(final String json) {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntExtendFunc(json); } });
    }

    public static void queryFriendList() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntQueryFriendList(); } });
    }

    public static void queryFriendListInGame() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntQueryFriendListInGame(); } });
    }

    public static void queryMyAccount() {
        onUiThread(new Runnable() { public void run() { SdkMgr.getInst().ntQueryMyAccount(); } });
    }

    /** UniSDK settings (LOGIN_TYPE, AUTH_CHANNEL, USERINFO_*, ...) and results (UIN, SESSION, ...). */
    public static void setPropStr(String key, String value) {
        // Unlike the engine calls above, this runs on the caller's thread.
        SdkMgr.getInst().setPropStr(key, value);
    }

    public static String getPropStr(String key) {
        // An unset key gives "".
        return SdkMgr.getInst().getPropStr(key, "");
    }

    /** The device's advertising id from Google Play services, "" when it can't be had; not on the main thread. */
    public String getAdvertisingId() {
        try {
            // Blocks while Google Play services answers; IllegalStateException also comes from a
            // call on the main thread.
            return AdvertisingIdClient.getAdvertisingIdInfo(m_activity).getId();
        } catch (IOException | IllegalStateException e) {
            Log.w(TAG, "no advertising id: " + e);
            return "";
        }
    }

    // ---- UniSDK's results, handed to the engine ----
    @Override
    public void finishInit(int code) {
        NativeOnInitDone(code);
    }

    @Override
    public void loginDone(int code) {
        NativeOnLoginDone(code);
    }

    @Override
    public void logoutDone(int code) {
        NativeOnLogoutDone(code);
    }

    @Override
    public void orderCheckDone(OrderInfo order) {
        NativeOnOrderCheckDone(OrderInfo.obj2Json(order));
    }

    @Override
    public void orderConsumeDone(OrderInfo order) {
        // Consumption is only logged; the engine is not told of it.
        Log.d(TAG, "orderConsumeDone: " + OrderInfo.obj2Json(order));
    }

    @Override
    public void onExtendFuncCall(String json) {
        NativeOnExtendFuncCall(json);
    }

    @Override
    public void onQueryFriendListFinished(List<AccountInfo> friends) {
        NativeOnQueryDone("queryFriendList", toJson(friends));
    }

    @Override
    public void onQueryFriendListInGameFinished(List<AccountInfo> friends) {
        NativeOnQueryDone("queryFriendListInGame", toJson(friends));
    }

    @Override
    public void onQueryMyAccountFinished(AccountInfo account) {
        // A null account reaches the engine as an empty object, {}.
        NativeOnQueryDone("queryMyAccount", account == null ? "{}" : AccountInfo.json2Str(account));
    }

    private static String toJson(List<AccountInfo> accounts) {
        // A null list gives "[]". An account whose JSON can't be parsed is left out, and the rest
        // still go.
        JSONArray ja = new JSONArray();
        if (accounts != null) {
            for (AccountInfo account : accounts) {
                try {
                    ja.put(new JSONObject(AccountInfo.json2Str(account)));
                } catch (JSONException e) {
                    Log.e(TAG, "toJson: " + e.getMessage());
                }
            }
        }
        return ja.toString();
    }

    // ---- the activity's lifecycle ----
    public void OnPause() { SdkMgr.getInst().handleOnPause(); }
    public void onResume() { SdkMgr.getInst().handleOnResume(); }
    public void onStop() { SdkMgr.getInst().handleOnStop(); }
    public void onRestart() { SdkMgr.getInst().handleOnRestart(); }

    public void onWindowFocusChanged(boolean hasFocus) {
        SdkMgr.getInst().handleOnWindowFocusChanged(hasFocus);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkMgr.getInst().handleOnActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SdkMgr.getInst().handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // No plug-in of this app reacts to these.
    public void onStart() {}
    public void onConfigurationChanged(Configuration config) {}
    public void onNewIntent(Intent intent) {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onBackPressed() {}

    /**
     * Must run before any Native callback; initialize calls it first.
     */
    public static native void NativeRegisterClass();
    public static native void NativeOnInitDone(int code);
    public static native void NativeOnLoginDone(int code);
    public static native void NativeOnLogoutDone(int code);
    public static native void NativeOnOrderCheckDone(String orderJson);
    public static native void NativeOnExtendFuncCall(String json);
    /** query: queryFriendList / queryFriendListInGame (a JSON array of accounts) or queryMyAccount (one account). */
    public static native void NativeOnQueryDone(String query, String json);
}
