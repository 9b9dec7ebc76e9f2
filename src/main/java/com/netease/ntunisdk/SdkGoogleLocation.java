/*
 * Provides the device location to the host game through extendFunc, using the Google Play services
 * fused location provider, and can forward the position with Wi-Fi and player details to a
 * location server for neighbour lookups. Each JSON request is queued to a worker-thread handler,
 * which stores its parameters in fields. It then either answers a later page from the saved nearby
 * location, or connects the API client, checks location settings and permissions, and starts
 * updates. The first update, a 4-second cut-off message or a failed step all lead to
 * doAfterLocationReturn, which reads the last known location and dispatches the cached method
 * once. Server calls go through the main-thread handler into an AsyncTask, and the answers reach
 * the host via extendFuncCall as JSON tagged with the methodId.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkGoogleLocation extends SdkBase implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "UniSDK GoogleLocation";
    private static final String TAG_LBS = "lbs";
    private static final String CHANNEL = "google_location";
    private static final String SDK_VER = "10.2";
    private static final String SERV_API_VERSION = "v1";
    private static final String URL_TEST = "https://location-service.example:8000/";
    /**
     * Request code for the runtime permission prompt, derived from the tag's hash code reduced
     * modulo 0xffff; sdkOnRequestPermissionsResult matches on it.
     */
    private static final int CODE_REQ_PERMISSION = Math.abs(TAG.hashCode()) % 0xffff;

    /**
     * Message codes shared by WorkerHandler and MainHandler. CODE_REQUEST_CONNECT and
     * CODE_REQUEST_CHECK_SETTINGS serve instead as activity request codes for the error dialog and
     * the settings resolution.
     */
    private static final int CODE_EXTEND_FUNC = 0;
    private static final int CODE_DIRECT_EXTEND = 2;
    private static final int CODE_DIRECT_GET_NEARBY = 4;
    private static final int CODE_AFTER_LOCATION_RETURN = 5;
    private static final int CODE_GET_NEIGHBOUR = 6;
    private static final int CODE_PERFORM_OTHER_METHOD = 8;
    private static final int CODE_REQUEST_CONNECT = 9;
    private static final int CODE_REQUEST_CHECK_SETTINGS = 10;
    private static final int CODE_CUT_REQ_UPDATE = 11;

    /**
     * Method ids with built-in handling. Any other id passes validation only with the lbs tag, and
     * is then posted to the server path of the same name.
     */
    private static final String METHOD_GET_LOCATION = "getLocation";
    private static final String METHOD_GET_NEARBY = "getNearby";
    private static final String METHOD_GET_NEARBY_REQ = "getNearbyReqInfo";
    private static final String METHOD_GET_REQ = "getReqInfo";
    /**
     * The modes double as indexes into mLocationRequests and mLocationSettingsRequests, so they
     * must stay 0, 1 and 2.
     */
    private static final int MODE_HIGH = 0;
    private static final int MODE_BALANCE = 1;
    private static final int MODE_LOW = 2;
    /**
     * Reconnect attempts allowed after a suspended connection; the counter is decremented in
     * onConnectionSuspended.
     */
    private static final int MAX_CONNECT_RETRY = 3;
    /**
     * checkValid treats any fix whose reported accuracy, in metres, is above this value as
     * unusable.
     */
    private static final int MAX_VALID_ACCURACY = 5000;
    /**
     * Membership here is case-sensitive, while the handlers compare ids ignoring case.
     */
    private static Set<String> sMethodSet = new HashSet<>();
    static {
        sMethodSet.add(METHOD_GET_LOCATION);
        sMethodSet.add(METHOD_GET_NEARBY);
        sMethodSet.add(METHOD_GET_NEARBY_REQ);
        sMethodSet.add(METHOD_GET_REQ);
    }
    /**
     * mWorkerHandler runs request parsing and location completion off the main thread;
     * mMainHandler starts the AsyncTasks on the main looper.
     */
    private Handler mWorkerHandler;
    private Handler mMainHandler;
    /**
     * Created once and reused, so stopLocation removes the same listener that
     * requestLocationUpdates registered.
     */
    private LocationListener mLocationListener;
    private static final String[] needPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private GoogleApiClient mGoogleApiClient;
    /**
     * One request per accuracy mode, built in init and picked by mModeSelected.
     */
    private LocationRequest[] mLocationRequests = new LocationRequest[3];
    /**
     * Paging and search parameters from the latest extendFunc JSON; any value of zero is left out
     * of the server query string.
     */
    private int mDistance, mPeriod, mLimit, mCursor;
    private String mServerId;
    private static final String[] DEVICE_BLACK_LIST = new String[]{"GIONEE"};
    /**
     * Location used for the last nearby query; while the cursor is non-zero it is reused so later
     * pages refer to the same point.
     */
    private Location mPreNearbyLocation;
    private int mConnectRetry = MAX_CONNECT_RETRY;
    private boolean mGoogleConnected = false;
    /**
     * Pending request state: whether a host call awaits an answer, and which permission request
     * code to use. It is kept so that onConnected and the activity results can resume the request.
     */
    private boolean mCurrentNeedReq = true;
    private int mCurrentReqCode = 0;
    /**
     * Method id awaiting a location; empty means nothing is pending, and doAfterLocationReturn
     * clears it after dispatching.
     */
    private String mCachedMethodId = "";
    private String mCachedGameId = null;
    /**
     * Every key of the latest request JSON, merged into the server payload by ConnectServTask.
     */
    private Map<String, Object> mOtherParams = new HashMap<>();
    private int mModeSelected = MODE_BALANCE;
    private boolean mInBlackList = false;
    private LocationSettingsRequest[] mLocationSettingsRequests = new LocationSettingsRequest[3];
    /**
     * When true, the location-settings check and its dialog are skipped.
     */
    private boolean mIgnoreReqSettingsDialog = false;


    public SdkGoogleLocation(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    /**
     * Builds the handlers, the API client and the three per-mode requests, then reports success at
     * once. The client is not connected here, only on the first location request.
     */
    @Override
    public void init(OnFinishInitListener initListener) {
        UniSdkUtils.i(TAG, "init");
        mWorkerHandler = new WorkerHandler(HandlerThreadUtil.getWorkerThread().getLooper(), this);
        mMainHandler = new MainHandler(Looper.getMainLooper(), this);
        mInBlackList = isBlackListDeivces();
        UniSdkUtils.i(TAG, "this devices is in black-list? - " + mInBlackList);
        mGoogleApiClient = new GoogleApiClient.Builder(myCtx)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Index i equals the MODE_ constant, so slot 0 is high accuracy, slot 1 is balanced and
        // slot 2 is low power; every slot uses a 2000 ms interval.
        for (int i = 0; i != 3; ++i) {
            mLocationRequests[i] = new LocationRequest();
            mLocationRequests[i].setInterval(2000);
            mLocationRequests[i].setFastestInterval(2000);
            int mode;
            switch (i) {
                case MODE_HIGH:
                    mode = LocationRequest.PRIORITY_HIGH_ACCURACY;
                    break;
                case MODE_LOW:
                    mode = LocationRequest.PRIORITY_LOW_POWER;
                    break;
                default:
                    mode = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                    break;
            }
            mLocationRequests[i].setPriority(mode);
            // Each settings request wraps its matching location request, so the settings check
            // follows the chosen mode.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequests[i]);
            mLocationSettingsRequests[i] = builder.build();
        }
        if (initListener != null) {
            initListener.finishInit(0);
        }
    }

    /**
     * Connects when Play services is available. Otherwise it shows the library's error dialog;
     * dismissing that dialog, or having no dialog at all, answers the pending method with a null
     * location, because the client is not connected.
     */
    private void toConnectGoogleServicesApi() {
        if (!mGoogleConnected) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(myCtx);
            if (result == ConnectionResult.SUCCESS) {
                mGoogleApiClient.connect();
            } else {
                Dialog dialog = googleAPI.getErrorDialog((Activity)myCtx,
                        result,
                        CODE_REQUEST_CONNECT);
                if (dialog != null) {
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Passes false because no updates were started on the unconnected
                            // client.
                            doAfterLocationReturn(false);
                        }
                    });
                    dialog.show();
                } else {
                    doAfterLocationReturn(false);
                }
            }
        }
    }

    /**
     * Account and payment hooks do nothing; getLoginSession and getLoginUid return fixed values.
     */
    @Override
    public void login() {
    }

    @Override
    public String getLoginSession() {
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        return "";
    }

    @Override
    public void checkOrder(OrderInfo oderInfo) {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    /**
     * Resumes the request that startLocReqUpdate saved before it triggered the connection.
     */
    @Override
    public void onConnected(Bundle bundle) {
        UniSdkUtils.i(TAG, "Connected to GoogleApiClient");
        mGoogleConnected = true;
        startLocReqUpdate(mCurrentNeedReq, mCurrentReqCode);
    }

    /**
     * Retries the saved request while the counter is not negative. With MAX_CONNECT_RETRY at 3,
     * the values 3, 2, 1 and 0 each pass the check, giving four retries; at -1 the counter is
     * reset to 3.
     */
    @Override
    public void onConnectionSuspended(int i) {
        UniSdkUtils.w(TAG, "Connection suspended");
        if (mConnectRetry >= 0) {
            --mConnectRetry;
            startLocReqUpdate(mCurrentNeedReq, mCurrentReqCode);
        } else {
            mConnectRetry = MAX_CONNECT_RETRY;
        }
    }

    /**
     * Answers with the last known location, which is null here, only when a host request is
     * waiting.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        UniSdkUtils.e(TAG, "onConnectionFailed: " + connectionResult);
        mGoogleConnected = false;
        if (mCurrentNeedReq) {
            doAfterLocationReturn(false);
        }
    }

    /**
     * Saves the request state first, so callbacks that arrive after a connection or a settings
     * dialog can resume it. It then connects if needed, checks device settings for the selected
     * mode unless that check is disabled, and starts updates.
     */
    private void startLocReqUpdate(final boolean needReq, final int reqCode) {
        UniSdkUtils.i(TAG, "startLocReqUpdate: " + needReq + "/" + reqCode);
        mCurrentNeedReq = needReq;
        mCurrentReqCode = reqCode;
        if (!mGoogleConnected) {
            toConnectGoogleServicesApi();
        } else {
            if (mIgnoreReqSettingsDialog) {
                UniSdkUtils.w(TAG, "ignore google location request settings");
                startLocReqUpdateInner(needReq, reqCode);
            } else {
                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        getLocationSettingsRequest());
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                        Status status = locationSettingsResult.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                UniSdkUtils.i(TAG, "All location settings are satisfied.");
                                startLocReqUpdateInner(needReq, reqCode);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                UniSdkUtils.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                                        "upgrade location settings ");

                                // Only a pending host request shows the resolution dialog; its
                                // outcome arrives in sdkOnActivityResult under
                                // CODE_REQUEST_CHECK_SETTINGS.
                                if (needReq) {
                                    try {
                                        status.startResolutionForResult((Activity) myCtx,
                                                CODE_REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException e) {
                                        UniSdkUtils.w(TAG, "PendingIntent unable to execute request.");
                                        doAfterLocationReturn();
                                    }
                                }
                                break;
                            // The settings cannot be fixed here, so a pending request is answered
                            // with whatever last location the client holds.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                UniSdkUtils.i(TAG, "Location settings are inadequate, and cannot be fixed here. " +
                                        "Dialog not created.");
                                if (needReq) {
                                    doAfterLocationReturn();
                                }
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Starts fused updates when both location permissions pass verifyPermissions, and the first
     * update answers the request through doAfterLocationReturn. Without permissions, a waiting
     * request asks for them under reqCode.
     */
    private void startLocReqUpdateInner(final boolean needReq, final int reqCode) {
        if (null == mLocationListener) {
            mLocationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    UniSdkUtils.i(TAG, "onLocationChanged: " + location);
                    doAfterLocationReturn();
                }
            };
        }
        boolean hasPermission = verifyPermissions(needPermissions);
        UniSdkUtils.i(TAG, "hasPermission=" + hasPermission);
        if (hasPermission) {
            // Updates use the request for the selected accuracy mode.
            PendingResult<Status> result = LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    getLocationRequest(),
                    mLocationListener
            );
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    UniSdkUtils.i(TAG, "onResult: " + status);
                }
            });
            if (needReq) {
                // stop waiting for updates after a while and answer with the last known location
                mWorkerHandler.sendEmptyMessageDelayed(CODE_CUT_REQ_UPDATE, 4000);
            }
        } else if (needReq) {
            checkPermissions(reqCode, needPermissions);
        }
    }

    /**
     * Removes updates only once the listener exists; the resulting status is only logged.
     */
    private void stopLocation() {
        if (null != mLocationListener) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            UniSdkUtils.i(TAG, "onResult: " + status);
                        }
                    });
        }
    }

    private void destroyLocation() {
        UniSdkUtils.i(TAG, "destroyLocation");
    }

    @Override
    public void exit() {
        destroyLocation();
        super.exit();
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void setFloatBtnVisible(boolean visible) {
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    /**
     * With SDK_VER this yields 10.2(3).
     */
    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion() + "(3)";
    }

    /**
     * Checks only the first grant result. On a grant it restarts updates with needReq false, so no
     * cut-off message or further prompt follows and the first update gives the answer. On a denial
     * the pending method is answered with the last known location.
     */
    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UniSdkUtils.i(TAG, "sdkOnRequestPermissionsResult");
        if (CODE_REQ_PERMISSION == requestCode) {
            if (grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocReqUpdateInner(false, 0);
            } else {
                doAfterLocationReturn();
            }
        }
    }

    /**
     * Handles the outcome of the settings dialog started in startLocReqUpdate; other request codes
     * and result codes are ignored.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        switch (requestCode) {
            case CODE_REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        UniSdkUtils.i(TAG, "User agreed to make required location settings changes.");
                        startLocReqUpdateInner(mCurrentNeedReq, mCurrentReqCode);
                        break;
                    case Activity.RESULT_CANCELED:
                        UniSdkUtils.i(TAG, "User chose not to make required location settings changes.");
                        if (mCurrentNeedReq) {
                            doAfterLocationReturn();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Copies every top-level key, including methodId and the paging fields, and replaces the
     * previous request's values.
     */
    private void readOtherParams(JSONObject jsonObject) {
        mOtherParams.clear();
        Iterator<?> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = String.valueOf(iter.next());
            mOtherParams.put(key, jsonObject.opt(key));
        }
    }

    /**
     * Only queues the JSON string; parsing and every later step run on the worker thread.
     */
    @Override
    public void extendFunc(String s) {
        UniSdkUtils.i(TAG, "extendFunc: " + s);
        Message msg = Message.obtain(mWorkerHandler, CODE_EXTEND_FUNC, s);
        mWorkerHandler.sendMessage(msg);
    }

    /**
     * Validates and stores one host request. It then either answers a later page straight from the
     * saved nearby location, or starts a fresh location request.
     */
    private void workerExtendFunc(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            String methodId = jsonObject.optString("methodId");
            String tag = jsonObject.optString("tag");
            if (TextUtils.isEmpty(methodId)) {
                UniSdkUtils.e(TAG, "invalid methodId");
                return;
            } else if (!(!TextUtils.isEmpty(tag) && TAG_LBS.equalsIgnoreCase(tag) || sMethodSet.contains(methodId))) {
                UniSdkUtils.e(TAG, "invalid method tag");
                return;
            }
            mDistance = jsonObject.optInt("distance");
            mPeriod = jsonObject.optInt("period");
            mLimit = jsonObject.optInt("limit");
            mCursor = jsonObject.optInt("cursor");
            // A missing serverid becomes the string 0, which getNearbyQueryParam drops from the
            // query.
            mServerId = jsonObject.optString("serverid", "0");
            mCachedGameId = jsonObject.optString("gameid", null);
            mModeSelected = jsonObject.optInt("googleAccuracyMode", MODE_BALANCE);
            mIgnoreReqSettingsDialog = jsonObject.optBoolean("googleIgnoreSettings");
            // Out-of-range modes fall back to balanced, which keeps the array indexes valid; for
            // example, googleAccuracyMode 7 selects index 1.
            if (mModeSelected < MODE_HIGH || mModeSelected > MODE_LOW) {
                mModeSelected = MODE_BALANCE;
            }
            readOtherParams(jsonObject);
            // Paging shortcut: with a non-zero cursor, a saved nearby location and a cached
            // getNearby id, no new fix is requested and the new methodId is dispatched with the
            // saved location.
            if (mCursor != 0 && mPreNearbyLocation != null && METHOD_GET_NEARBY.equalsIgnoreCase(mCachedMethodId)) {
                UniSdkUtils.i(TAG, "directly GET_NEARBY");
                Message msg = Message.obtain();
                msg.what = CODE_DIRECT_GET_NEARBY;
                msg.obj = methodId;
                mWorkerHandler.sendMessage(msg);
            } else {
                mCachedMethodId = methodId;
                // The cached id is set before updates start, so every completion path can find it.
                startLocReqUpdate(true, CODE_REQ_PERMISSION);
            }
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
    }

    /**
     * A permission counts as missing when it is not granted or when the system says a rationale
     * should be shown; one such permission makes the whole check fail.
     */
    private boolean verifyPermissions(String[] permissions) {
        UniSdkUtils.i(TAG, "verifyPermissions: " + Arrays.toString(permissions));
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(myCtx, perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, perm)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same test as verifyPermissions and keeps the input order.
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        UniSdkUtils.i(TAG, "findDeniedPermissions");
        List<String> needRequestPermissionList = new ArrayList<String>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(myCtx, perm) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, perm)) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }

    /**
     * On black-listed devices below Android 6.0 the prompt is skipped and the request is answered
     * at once with the last known location. Otherwise only the missing permissions are requested
     * under reqCode, and no request is made when none are missing.
     */
    private void checkPermissions(int reqCode, String... permissions) {
        UniSdkUtils.i(TAG, "checkPermissions");
        List<String> needRequestPermissionList = findDeniedPermissions(permissions);
        UniSdkUtils.i(TAG, "checkPermissions: " + needRequestPermissionList);
        if (mInBlackList && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            doAfterLocationReturn();
        } else if (null != needRequestPermissionList && needRequestPermissionList.size() > 0) {
            ActivityCompat.requestPermissions((Activity) myCtx, needRequestPermissionList.
                    toArray(new String[needRequestPermissionList.size()]), reqCode);
        }
    }

    /**
     * Offers the location to all four handlers, and each one checks the id itself. An id spelled
     * exactly as in sMethodSet is taken by one of the first three; any other non-empty id goes to
     * performOtherExtendMethod.
     */
    private void doItDirectly(Location location, String methodId) {
        UniSdkUtils.i(TAG, "doItDirectly: " + location + ", " + methodId);
        returnLocation(location, methodId);
        getNearby(location, methodId);
        getNearbyReqInfo(location, methodId);
        performOtherExtendMethod(location, methodId);
    }

    private void doAfterLocationReturn() {
        doAfterLocationReturn(true);
    }

    /**
     * Reads the last known location before optionally stopping updates. The first update, the
     * delayed cut-off and the permission or settings outcomes can all arrive here, so the
     * double-checked lock on the class lets only one caller dispatch the cached method and clear
     * it. Later callers find the id empty and do nothing.
     */
    private void doAfterLocationReturn(boolean stopUpdate) {
        Location location = getAndroidLocation();
        if (stopUpdate) {
            stopLocation();
        }
        if (!TextUtils.isEmpty(mCachedMethodId)) {
            synchronized (SdkGoogleLocation.class) {
                if (!TextUtils.isEmpty(mCachedMethodId)) {
                    UniSdkUtils.i(TAG, "this is method task");
                    doItDirectly(location, mCachedMethodId);
                    mCachedMethodId = "";
                }
            }
        }
    }

    /**
     * When single is true the wifi key takes the result of acquireSingleWifiList, otherwise that
     * of getArray; a JSON failure leaves the object without a wifi key.
     */
    private void appendWifiList(JSONObject jsonObject, boolean single) {
        try {
            if (single) {
                jsonObject.put("wifi", WifiListUtil.acquireSingleWifiList(myCtx));
            } else {
                jsonObject.put("wifi", WifiListUtil.getArray());
            }
        } catch (JSONException ex) {
            UniSdkUtils.w(TAG, "" + ex.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendWifiList: " + jsonObject);
    }

    /**
     * Returns null while the client is not connected, so answers given before a connection carry
     * no location.
     */
    private Location getAndroidLocation() {
        if (!mGoogleApiClient.isConnected()) {
            return null;
        }
        return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * Adds account and role values read from SdkMgr properties, the platform, and a string of
     * manufacturer, brand and model joined by #.
     */
    private void appendOtherInfo(JSONObject jsonObject) {
        try {
            JSONObject userObj = new JSONObject();
            userObj.put("username", SdkMgr.getInst().getPropStr("FULL_UIN"));
            userObj.put("udid", SdkMgr.getInst().getUdid());
            userObj.put("uid", SdkMgr.getInst().getPropStr("UIN"));
            userObj.put("roleid", SdkMgr.getInst().getPropStr("USERINFO_UID"));
            userObj.put("rolename", SdkMgr.getInst().getPropStr("USERINFO_NAME"));
            userObj.put("rolelevel", SdkMgr.getInst().getPropStr("USERINFO_GRADE"));
            jsonObject.put("user", userObj);
            JSONObject sysObj = new JSONObject();
            sysObj.put("platform", "android");
            jsonObject.put("system", sysObj);
            jsonObject.put("model", Build.MANUFACTURER + "#" + Build.BRAND + "#" + Build.MODEL);
        } catch (JSONException ex) {
            UniSdkUtils.w(TAG, "" + ex.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendOtherInfo: " + jsonObject);
    }

    /**
     * Builds the URL the host can call itself. For example, distance 500 with every other value
     * zero, lat 1.5, log 2.5 and gameid G gives
     * base/v1/neighbor?distance=500&lat=1.5&log=2.5&gameid=G. When no query part exists, the first
     * ampersand is turned into the question mark. For getReqInfo the neighbor segment is then
     * replaced.
     */
    private void appendReqUrl(JSONObject jsonObject, String methodId) {
        try {
            String urlStr = getReqUrl() + "/neighbor" + getNearbyQueryParam();
            JSONObject locObj = jsonObject.optJSONObject("location");
            String locTag = getLocTag(locObj);
            if (!TextUtils.isEmpty(locTag)) {
                // locObj is reassigned to the nested android object, so lat and log come from that
                // object rather than the top-level copy.
                locObj = locObj.optJSONObject(locTag);
                urlStr += "&lat=" + locObj.optDouble("lat") + "&log=" + locObj.optDouble("log");
            }
            urlStr += "&gameid=" + getMyInnerGameId(mCachedGameId);
            if (!urlStr.contains("?")) {
                urlStr = urlStr.replaceFirst("&", "?");
            }
            if (METHOD_GET_REQ.equalsIgnoreCase(methodId)) {
                urlStr = urlStr.replace("/neighbor", "/xxxxxx");
            }
            jsonObject.put("reqUrl", urlStr);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "" + e.getMessage());
        }
        UniSdkUtils.i(TAG, "after appendReqUrl: " + jsonObject);
    }

    /**
     * Returns an empty object when the fix fails checkValid, and callers test for the location
     * key. A valid fix goes under location.android with lat, log (the longitude), addr, accuracy
     * and provider; needSelect also copies lat, log, addr and accuracy to the top level of
     * location.
     */
    private JSONObject acquireBaseLocationObject(Location location, boolean needSelect) {
        UniSdkUtils.i(TAG, "acquireBaseLocationObject");
        JSONObject jsonObject = new JSONObject();
        JSONObject locObj = new JSONObject();
        boolean hasLocation = false;
        if (checkValid(location)) {
            hasLocation = true;
            try {
                JSONObject adLocObj = new JSONObject();
                adLocObj.put("lat", location.getLatitude());
                adLocObj.put("log", location.getLongitude());
                adLocObj.put("addr", AddressUtil.getAddress(myCtx, location.getLatitude(), location.getLongitude()));
                adLocObj.put("accuracy", location.getAccuracy());
                adLocObj.put("provider", location.getProvider());
                locObj.put("android", adLocObj);

                if (needSelect) {
                    locObj.put("lat", location.getLatitude());
                    locObj.put("log", location.getLongitude());
                    locObj.put("addr", AddressUtil.getAddress(myCtx, location.getLatitude(), location.getLongitude()));
                    locObj.put("accuracy", location.getAccuracy());
                }
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
        }
        if (hasLocation) {
            try {
                jsonObject.put("location", locObj);
            } catch (Exception e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
        }
        UniSdkUtils.i(TAG, "base loc: " + jsonObject);
        return jsonObject;
    }

    /**
     * Answers getLocation directly to the host with the selected fields; an invalid fix yields
     * only methodId.
     */
    private void returnLocation(Location location, String methodId) {
        if (METHOD_GET_LOCATION.equalsIgnoreCase(methodId)) {
            UniSdkUtils.i(TAG, "returnLocation: " + location);
            JSONObject jsonObject = acquireBaseLocationObject(location, true);
            try {
                jsonObject.put("methodId", METHOD_GET_LOCATION);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            UniSdkUtils.i(TAG, "extendFuncCall: " + jsonObject);
            extendFuncCall(jsonObject.toString());
        }
    }

    /**
     * Name and value pairs; any value equal to the string 0 is skipped. For example, distance 500,
     * period 0, limit 20, cursor 0 and serverid 0 give ?distance=500&limit=20, and all zeros give
     * an empty string.
     */
    private String getNearbyQueryParam() {
        String[] params = {"distance", "" + mDistance, "period", "" + mPeriod, "limit", "" + mLimit,
                "cursor", "" + mCursor, "serverid", "" + mServerId};
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (!"0".equals(params[i + 1])) {
                if (result.length() > 0) {
                    result.append("&");
                }
                result.append(params[i]).append("=").append(params[i + 1]);
            }
        }
        String queryParam = result.toString();
        if (result.length() > 0) {
            queryParam = "?" + queryParam;
        }
        return queryParam;
    }

    /**
     * For a later page, when the cursor is non-zero, it reuses the previous nearby location. The
     * payload goes to the main handler, which starts ConnectServTask there. The saved location is
     * overwritten with the target even when the target is null.
     */
    private void getNearby(Location location, String methodId) {
        if (METHOD_GET_NEARBY.equalsIgnoreCase(methodId)) {
            Location targetLocation = location;
            if (mCursor != 0 && null != mPreNearbyLocation) {
                targetLocation = mPreNearbyLocation;
            }
            UniSdkUtils.i(TAG, "getNearby: " + targetLocation);
            JSONObject jsonObject = acquireBaseLocationObject(targetLocation, false);
            appendWifiList(jsonObject, true);
            appendOtherInfo(jsonObject);
            mPreNearbyLocation = targetLocation;
            Message msg = Message.obtain(mMainHandler, CODE_GET_NEIGHBOUR,
                    jsonObject);
            mMainHandler.sendMessage(msg);
        }
    }

    /**
     * Makes no server call: for both getNearbyReqInfo and getReqInfo it returns to the host the
     * payload and reqUrl that a server call would use. Without a valid fix only methodId is
     * returned, and the saved nearby location is kept.
     */
    private void getNearbyReqInfo(Location location, String methodId) {
        if (METHOD_GET_NEARBY_REQ.equalsIgnoreCase(methodId) || METHOD_GET_REQ.equalsIgnoreCase(methodId)) {
            Location targetLocation = location;
            if (mCursor != 0 && null != mPreNearbyLocation) {
                targetLocation = mPreNearbyLocation;
            }
            UniSdkUtils.i(TAG, "getReqInfo: " + targetLocation);
            JSONObject jsonObject = acquireBaseLocationObject(targetLocation, false);
            if (jsonObject.has("location")) {
                appendWifiList(jsonObject, true);
                appendOtherInfo(jsonObject);
                appendReqUrl(jsonObject, methodId);
                mPreNearbyLocation = targetLocation;
            }
            try {
                jsonObject.put("methodId", methodId);
            } catch (JSONException e) {
                UniSdkUtils.w(TAG, "" + e.getMessage());
            }
            UniSdkUtils.i(TAG, "extendFuncCall: " + jsonObject);
            extendFuncCall(jsonObject.toString());
        }
    }

    /**
     * Handles any id that is not built in by sending the payload through the main handler to the
     * server path named after the id. Unlike getNearby, it never reuses the saved nearby location.
     */
    private void performOtherExtendMethod(Location location, String methodId) {
        if (!TextUtils.isEmpty(methodId) && !sMethodSet.contains(methodId)) {
            UniSdkUtils.i(TAG, "performOtherExtendMethod: " + location);
            JSONObject jsonObject = acquireBaseLocationObject(location, false);
            appendWifiList(jsonObject, true);
            appendOtherInfo(jsonObject);
            appendReqUrl(jsonObject, methodId);
            try {
                jsonObject.put("methodId", methodId);
            } catch (JSONException ex) {
                UniSdkUtils.w(TAG, "" + ex.getMessage());
            }
            Message msg = Message.obtain(mMainHandler, CODE_PERFORM_OTHER_METHOD, jsonObject);
            mMainHandler.sendMessage(msg);
        }
    }

    /**
     * Takes the base from the UNISDK_LBS_URL property, falling back to URL_TEST, drops one
     * trailing slash and appends /v1. A base with a trailing slash and the same base without one
     * give the same result.
     */
    private String getReqUrl() {
        String urlTest = SdkMgr.getInst().getPropStr("UNISDK_LBS_URL");
        if (TextUtils.isEmpty(urlTest)) {
            urlTest = URL_TEST;
        }
        if (urlTest.endsWith("/")) {
            urlTest = urlTest.substring(0, urlTest.length() - 1);
        }
        urlTest += "/" + SERV_API_VERSION;
        return urlTest;
    }

    /**
     * Rejects null, zero accuracy, accuracy above 5000, and a latitude or longitude of exactly 0.
     * For example, accuracy 4800 passes and 6000 fails.
     */
    private static boolean checkValid(Location location) {
        return null != location && 0.0f != location.getAccuracy() && MAX_VALID_ACCURACY >= location.getAccuracy() &&
                0.0 != location.getLatitude() && 0.0 != location.getLongitude();
    }

    /**
     * Joins device, manufacturer, brand, board and model with #, upper-cases the result, and
     * reports a match when any list entry occurs in it as a substring.
     */
    private static boolean isBlackListDeivces() {
        boolean result = false;
        String thisDevice = Build.DEVICE + "#" + Build.MANUFACTURER + "#" + Build.BRAND +
                "#" + Build.BOARD + "#" + Build.MODEL;
        thisDevice = thisDevice.toUpperCase();
        for (String item : DEVICE_BLACK_LIST) {
            if (thisDevice.contains(item)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the given id when it is not empty, otherwise the YY_GAMEID property, falling back to
     * JF_GAMEID.
     */
    private static String getMyInnerGameId(String mCachedGameId) {
        if (TextUtils.isEmpty(mCachedGameId)) {
            String gameid = SdkMgr.getInst().getPropStr("YY_GAMEID");
            if (TextUtils.isEmpty(gameid)) {
                gameid = SdkMgr.getInst().getPropStr("JF_GAMEID");
            }
            mCachedGameId = gameid;
        }
        return mCachedGameId;
    }

    /**
     * Returns android when the object has that key, else null; callers use it to reach the nested
     * fix.
     */
    private static String getLocTag(JSONObject jsonObject) {
        String locTag = null;
        if (null != jsonObject && jsonObject.has("android")) {
            locTag = "android";
        }
        return locTag;
    }

    /**
     * Holds the instance weakly so queued messages do not keep it alive; messages that arrive
     * after it is collected are logged and dropped.
     */
    private static class WorkerHandler extends Handler {

        private WeakReference<SdkGoogleLocation> mRef;

        WorkerHandler(Looper looper, SdkGoogleLocation inst) {
            super(looper);
            mRef = new WeakReference<>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            final SdkGoogleLocation inst = mRef.get();
            if (null == inst) {
                UniSdkUtils.e(TAG, "null inst");
            } else {
                switch (msg.what) {
                    case CODE_EXTEND_FUNC:
                        inst.workerExtendFunc((String)msg.obj);
                        break;
                    case CODE_DIRECT_GET_NEARBY:
                        // Uses the saved nearby location rather than a new fix.
                        inst.doItDirectly(inst.mPreNearbyLocation, (String)msg.obj);
                        break;
                    case CODE_CUT_REQ_UPDATE:
                        // Fired 4000 ms after updates start; if the first update already answered,
                        // doAfterLocationReturn finds no cached id and dispatches nothing.
                        inst.doAfterLocationReturn(true);
                        break;
                }
            }
        }
    }

    /**
     * Runs on the main looper, where each AsyncTask is started.
     */
    private static class MainHandler extends Handler {

        private WeakReference<SdkGoogleLocation> mRef;

        MainHandler(Looper looper, SdkGoogleLocation inst) {
            super(looper);
            mRef = new WeakReference<>(inst);
        }

        @Override
        public void handleMessage(Message msg) {
            final SdkGoogleLocation inst = mRef.get();
            if (null == inst) {
                UniSdkUtils.e(TAG, "null inst");
            } else {
                switch (msg.what) {
                    case CODE_GET_NEIGHBOUR:
                        // getNearby posts to the neighbor path with the current query parameters.
                        new ConnectServTask(inst,
                                inst.getReqUrl() + "/neighbor" + inst.getNearbyQueryParam(),
                                METHOD_GET_NEARBY)
                                .execute((JSONObject) msg.obj);
                        break;
                    case CODE_PERFORM_OTHER_METHOD:
                        JSONObject jsonObject = (JSONObject)msg.obj;
                        String methodId = jsonObject.optString("methodId");
                        // Other methods post to a path named after the method id.
                        new ConnectServTask(inst,
                                inst.getReqUrl() + "/" + methodId,
                                methodId)
                                .execute((JSONObject) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Posts one payload to the location server in the background and returns the parsed reply,
     * with methodId added, through extendFuncCall.
     */
    private static class ConnectServTask extends AsyncTask<JSONObject, Integer, JSONObject> {

        private WeakReference<SdkGoogleLocation> mRef;
        private String mUrl, mToken, mMethodId;

        ConnectServTask(SdkGoogleLocation inst, String reqUrl, String mid) {
            UniSdkUtils.i(TAG, "ConnectServTask init");
            mRef = new WeakReference<>(inst);
            // gameid is appended with ? or &, depending on whether the URL already has a query;
            // for example, base/v1/neighbor?limit=20 becomes base/v1/neighbor?limit=20&gameid=G.
            mUrl = reqUrl + (reqUrl.contains("?") ? "&" : "?") + "gameid=" + getMyInnerGameId(inst.mCachedGameId);
            mToken = SdkMgr.getInst().getPropStr("X-LBS-TOKEN");
            mMethodId = mid;
        }

        /**
         * Adds the request keys the payload lacks without overwriting built fields, then clears
         * the map so they are sent only once.
         */
        private void appendOtherParams(JSONObject jsonObject) throws JSONException {
            SdkGoogleLocation inst = mRef.get();
            if (null != inst) {
                for (Map.Entry<String, Object> entry: inst.mOtherParams.entrySet()) {
                    if (!jsonObject.has(entry.getKey())) {
                        jsonObject.put(entry.getKey(), entry.getValue());
                    }
                }
                inst.mOtherParams.clear();
            }
        }

        @Override
        protected JSONObject doInBackground(JSONObject... objects) {
            UniSdkUtils.i(TAG, "ConnectServTask doInBackground");
            JSONObject retObj = new JSONObject();
            if (null == objects || objects.length == 0) {
                UniSdkUtils.e(TAG, "no valid json object passed.");
            } else if (TextUtils.isEmpty(mToken) && METHOD_GET_NEARBY.equalsIgnoreCase(mMethodId)) {
                UniSdkUtils.e(TAG, "no valid X_LBS_TOKEN.");
            } else {
                JSONObject jsonObject = objects[0];
                SdkGoogleLocation inst = mRef.get();
                if (jsonObject.has("location") && null != inst && UniSdkUtils.isNetworkAvailable(inst.myCtx)) {
                    try {
                        appendOtherParams(jsonObject);
                        JSONObject locObj = jsonObject.optJSONObject("location");
                        String locTag = getLocTag(locObj);
                        if (!TextUtils.isEmpty(locTag)) {
                            locObj = locObj.optJSONObject(locTag);
                            // The lat and log query values come from the nested android fix.
                            mUrl += "&lat=" + locObj.optDouble("lat") + "&log=" + locObj.optDouble("log");
                        }
                        retObj = new JSONObject(
                                HttpReqUtil.doHttpReq(
                                        mUrl,
                                        mToken,
                                        jsonObject.toString()));
                        calculateDistances(jsonObject, retObj);
                    } catch (Exception e) {
                        UniSdkUtils.w(TAG, "" + e.getMessage());
                    }
                }
            }
            return retObj;
        }

        @Override
        protected void onPostExecute(JSONObject retObj) {
            UniSdkUtils.i(TAG, "post, config=" + retObj);
            if (!TextUtils.isEmpty(mMethodId)){
                try {
                    retObj.put("methodId", mMethodId);
                } catch (JSONException e) {
                    UniSdkUtils.w(TAG, "" + e.getMessage());
                }
                SdkGoogleLocation inst = mRef.get();
                if (null != inst) {
                    inst.extendFuncCall(retObj.toString());
                }
            }
        }

        /**
         * For each entry in results, adds the distance in metres from the request's android fix to
         * the entry's location, using Location.distanceTo; a reply without results is left
         * unchanged.
         */
        private void calculateDistances(JSONObject reqObj, JSONObject object) throws Exception {
            if (null != object && object.has("results")) {
                JSONObject srcLocObj = reqObj.optJSONObject("location");
                String tag = getLocTag(srcLocObj);
                if (TextUtils.isEmpty(tag)) {
                    UniSdkUtils.w(TAG, "not found src location tag");
                } else {
                    srcLocObj = srcLocObj.optJSONObject(tag);
                    Location srcLoc = new Location(tag);
                    srcLoc.setLatitude(srcLocObj.optDouble("lat"));
                    srcLoc.setLongitude(srcLocObj.optDouble("log"));
                    JSONArray users = object.optJSONArray("results");
                    for (int i = 0; i != users.length(); ++i) {
                        JSONObject result = users.optJSONObject(i);
                        JSONObject respLoc = result.optJSONObject("location");
                        Location destLoc = new Location("server");
                        destLoc.setLatitude(respLoc.optDouble("lat"));
                        destLoc.setLongitude(respLoc.optDouble("log"));
                        result.put("distance", srcLoc.distanceTo(destLoc));
                    }
                }
            } else {
                UniSdkUtils.w(TAG, "no calculate dist");
            }
        }
    }

    /**
     * workerExtendFunc keeps mModeSelected within 0 to 2, so the index is valid here and in
     * getLocationRequest.
     */
    private LocationSettingsRequest getLocationSettingsRequest() {
        return mLocationSettingsRequests[mModeSelected];
    }

    private LocationRequest getLocationRequest() {
        return mLocationRequests[mModeSelected];
    }
}
