// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): the base of the channel plug-ins
// (com.netease.ntunisdk.Sdk*). SdkMgr makes one of them the main channel and hands it the others as second
// channels (sdkInstMap). The game calls the nt* and handleOn* entries of the main channel; results of any
// plug-in reach the listeners the game set on the main channel.
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the channel plug-ins: addSecondChannel files a plug-in under its channel name and points
 * its main at this one. The nt* and handleOn* entries call this plug-in's hook; ntInit,
 * ntGameLoginSuccess, a broadcast ntExtendFunc and the lifecycle entries also call each second
 * channel's hook, and ntInit does the second channels first. Results go to the main channel's
 * listeners, except checkOrderDone, which uses the plug-in's own order listener that
 * setOrderListener copies down. getPropStr falls back to the main channel's props, so after
 * resetCommonProp a second channel reads those keys from the main; getPropInt gives the default
 * for missing or non-numeric values.
 */
public abstract class SdkBase {
    private static final String TAG = "UniSDK";

    protected Context myCtx;
    /** Second channels by channel name (main channel only). */
    protected Map<String, SdkBase> sdkInstMap = new LinkedHashMap<String, SdkBase>();
    /** Login plug-ins by channel name; no login plug-in is part of this app. */
    protected Map<String, SdkBase> loginSdkInstMap = new HashMap<String, SdkBase>();

    private final Map<String, String> props = new HashMap<String, String>();
    private final JSONObject sauth = new JSONObject();
    private SdkBase main = this;
    private boolean hasInit;
    // SdkNeteaseGlobal reads and replaces these two by field name.
    private OnOrderCheckListener orderListener;
    private OnQuerySkuDetailsListener querySkuDetailsListener;
    private OnLoginDoneListener loginListener;
    private OnLogoutDoneListener logoutListener;
    private OnShareListener shareListener;
    private OnExtendFuncListener extendFuncListener;
    private QueryFriendListener queryFriendListener;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    void addSecondChannel(SdkBase child) {
        child.main = this;
        sdkInstMap.put(child.getChannel(), child);
    }

    // ---- what each plug-in implements ----
    public abstract void init(OnFinishInitListener listener);
    public abstract void login();
    public abstract void logout();
    public abstract void checkOrder(OrderInfo order);
    public abstract String getLoginUid();
    public abstract String getLoginSession();
    public abstract void openManager();
    public abstract void upLoadUserInfo();
    public abstract String getChannel();
    public abstract String getSDKVersion();
    protected abstract String getUniSDKVersion();

    public void extendFunc(String json) {}
    public void switchAccount() {}
    public void guestBind() {}
    public boolean isBinded(String authName) { return false; }
    public void share(ShareInfo info) {}
    public void queryFriendList() {}
    public void queryFriendListInGame() {}
    public void queryMyAccount() {}
    public void queryAvailablesInvitees() {}
    public void queryRank(QueryRankInfo info) {}
    public void updateRank(String rank, double score) {}
    public void displayLeaderboard(String rank) {}
    public void displayAchievement() {}
    public void updateAchievement(String rank, int value) {}
    public void updateEvent(String rank, int value) {}
    public void displayQuests(int[] quests) {}
    public boolean hasPlatform(String platform) { return false; }
    public void setDebugMode(boolean debug) {}
    public void setFloatBtnVisible(boolean visible) {}
    public void ntSetFloatBtnVisible(boolean visible) { setFloatBtnVisible(visible); }
    public int getAuthType() { return 0; }
    public String getAuthTypeName() { return ""; }
    public Map<String, String> getJfQueryOrderlMap(OrderInfo order) { return new HashMap<String, String>(); }
    public void querySkuDetails(String type, List<String> productIds) {}
    protected void gameLoginSuccess() {}
    public void exit() {}
    public void sdkOnResume() {}
    public void sdkOnPause() {}
    public void sdkOnStop() {}
    public void sdkOnRestart() {}
    public void sdkOnWindowFocusChanged(boolean hasFocus) {}
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {}
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public String getInnerGameId() {
        String id = getPropStr("YY_GAMEID");
        return id == null || id.isEmpty() ? getPropStr("JF_GAMEID") : id;
    }

    public String getDeviceId() {
        return deviceId();
    }

    /** A random id kept on the device, the same for every plug-in and every start. */
    private String deviceId() {
        SharedPreferences sp = myCtx.getSharedPreferences("ntunisdk", Context.MODE_PRIVATE);
        String id = sp.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    // ---- the game's entries (called on the main channel) ----
    /** Inits the second channels, then the main one; only the main channel's code reaches the game. */
    public void ntInit(OnFinishInitListener listener) {
        for (SdkBase child : sdkInstMap.values()) {
            child.init(child.initDone(null));
        }
        init(initDone(listener));
    }

    private OnFinishInitListener initDone(final OnFinishInitListener listener) {
        return new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                UniSdkUtils.i(TAG, getChannel() + " init: " + code);
                hasInit = true;
                if (listener != null) {
                    listener.finishInit(code);
                }
            }
        };
    }

    public void ntLogin() { login(); }
    public void ntLogout() { logout(); }
    public void ntSwitchAccount() { switchAccount(); }
    public void ntOpenManager() { openManager(); }
    public void ntGuestBind() { guestBind(); }
    public void ntCheckOrder(OrderInfo order) { checkOrder(order); }
    public void ntUpLoadUserInfo() { upLoadUserInfo(); }
    public void ntShare(ShareInfo info) { share(info); }
    public boolean ntHasPlatform(String platform) { return hasPlatform(platform); }
    public void ntQueryFriendList() { queryFriendList(); }
    public void ntQueryFriendListInGame() { queryFriendListInGame(); }
    public void ntQueryMyAccount() { queryMyAccount(); }

    /** A "channel" key naming a plug-in sends the call to it alone; otherwise every plug-in gets it. */
    public void ntExtendFunc(String json) {
        String channel = null;
        try {
            channel = new JSONObject(json).optString("channel", null);
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "ntExtendFunc: " + e.getMessage());
        }
        SdkBase target = getChannel().equals(channel) ? this : sdkInstMap.get(channel);
        if (target != null) {
            target.extendFunc(json);
            return;
        }
        extendFunc(json);
        for (SdkBase child : sdkInstMap.values()) {
            child.extendFunc(json);
        }
    }

    public void ntGameLoginSuccess() {
        gameLoginSuccess();
        for (SdkBase child : sdkInstMap.values()) {
            child.gameLoginSuccess();
        }
    }

    public void handleOnResume() {
        sdkOnResume();
        for (SdkBase child : sdkInstMap.values()) {
            child.sdkOnResume();
        }
    }

    public void handleOnPause() {
        sdkOnPause();
        for (SdkBase child : sdkInstMap.values()) {
            child.sdkOnPause();
        }
    }

    public void handleOnStop() {
        sdkOnStop();
        for (SdkBase child : sdkInstMap.values()) {
            child.sdkOnStop();
        }
    }

    public void handleOnRestart() {
        sdkOnRestart();
        for (SdkBase child : sdkInstMap.values()) {
            child.sdkOnRestart();
        }
    }

    public void handleOnWindowFocusChanged(boolean hasFocus) {
        sdkOnWindowFocusChanged(hasFocus);
        for (SdkBase child : sdkInstMap.values()) {
            child.sdkOnWindowFocusChanged(hasFocus);
        }
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        sdkOnActivityResult(requestCode, resultCode, data);
        for (SdkBase child : sdkInstMap.values()) {
            child.sdkOnActivityResult(requestCode, resultCode, data);
        }
    }

    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
        for (SdkBase child : sdkInstMap.values()) {
            child.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // ---- listeners (the game sets them on the main channel) ----
    public void setLoginListener(OnLoginDoneListener l, int flag) { loginListener = l; }
    public void setLogoutListener(OnLogoutDoneListener l, int flag) { logoutListener = l; }
    public void setShareListener(OnShareListener l, int flag) { shareListener = l; }
    public void setExtendFuncListener(OnExtendFuncListener l, int flag) { extendFuncListener = l; }
    public void setQueryFriendListener(QueryFriendListener l, int flag) { queryFriendListener = l; }

    public void setOrderListener(OnOrderCheckListener l, int flag) {
        for (SdkBase child : sdkInstMap.values()) {
            child.setOrderListener(l, flag);
        }
        orderListener = l;
    }

    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener l, int flag) {
        for (SdkBase child : sdkInstMap.values()) {
            child.setQuerySkuDetailsListener(l, flag);
        }
        querySkuDetailsListener = l;
    }

    // ---- results (any plug-in) ----
    protected void loginDone(int code) {
        if (main.loginListener != null) main.loginListener.loginDone(code);
    }

    protected void logoutDone(int code) {
        if (main.logoutListener != null) main.logoutListener.logoutDone(code);
    }

    protected void checkOrderDone(OrderInfo order) {
        if (orderListener != null) orderListener.orderCheckDone(order);
    }

    protected void shareFinished(boolean success) {
        if (main.shareListener != null) main.shareListener.onShareFinished(success);
    }

    protected void queryFriendListFinished(List<AccountInfo> friends) {
        if (main.queryFriendListener != null) main.queryFriendListener.onQueryFriendListFinished(friends);
    }

    protected void queryFriendListInGameFinished(List<AccountInfo> friends) {
        if (main.queryFriendListener != null) main.queryFriendListener.onQueryFriendListInGameFinished(friends);
    }

    protected void queryMyAccountFinished(AccountInfo account) {
        if (main.queryFriendListener != null) main.queryFriendListener.onQueryMyAccountFinished(account);
    }

    public void extendFuncCall(String json) {
        UniSdkUtils.i(TAG, getChannel() + " extendFuncCall: " + json);
        if (main.extendFuncListener != null) main.extendFuncListener.onExtendFuncCall(json);
    }

    // ---- properties: each plug-in has its own; a second channel falls back to the main channel's ----
    public void setPropStr(String key, String value) { props.put(key, value); }

    public String getPropStr(String key) {
        String value = props.get(key);
        return value != null || main == this ? value : main.getPropStr(key);
    }

    public String getPropStr(String key, String def) {
        String value = getPropStr(key);
        return value == null ? def : value;
    }

    public void setPropInt(String key, int value) { setPropStr(key, String.valueOf(value)); }

    public int getPropInt(String key, int def) {
        try {
            return Integer.parseInt(getPropStr(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setFeature(String key, boolean on) { setPropInt(key, on ? 1 : 0); }
    public boolean hasFeature(String key) { return getPropInt(key, 0) == 1; }
    public String getAppChannel() { return getPropStr("APP_CHANNEL"); }
    public String getUdid() { return getPropStr("UDID", deviceId()); }
    public boolean hasLogin() { return getPropInt("LOGIN_STAT", 0) == 1; }
    public void setLoginStat(int stat) { setPropInt("LOGIN_STAT", stat); }
    public boolean hasInitAlready() { return hasInit; }

    public void resetCommonProp() {
        props.remove("UIN");
        props.remove("SESSION");
        props.remove("LOGIN_STAT");
        props.remove("DEVICE_ID");
    }

    /** Collects what the payment server needs to check a login, as JSON in prop SAUTH_JSON. */
    public void setJFSauth(String key, String value, boolean flag) {
        try {
            setPropStr("SAUTH_JSON", sauth.put(key, value).toString());
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "setJFSauth: " + e.getMessage());
        }
    }

    public void saveClientLog(OrderInfo order, String log) {
        UniSdkUtils.i(TAG, getChannel() + " client log: " + log + (order == null ? "" : " " + OrderInfo.obj2Json(order)));
    }
}
