/*
 * Turns the page's bridge messages into calls on an InjectedJsInterface, and gives the page the
 * SDK config as JSON. dispatch parses a message, falls back to empty params and picks the
 * interface method by the "method" string. It reads each argument with optString or optInt, so an
 * argument the page leaves out arrives as "" or 0. getSdkConfig serialises the Config given at
 * construction, and available asks WebChromeHandler whether the bridge version is supported.
 */
package com.netease.mpay.oversea.web;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the page's bridge calls, {"method": name, "params": {...}} sent through alert, and hands
 * each to the JS interface.
 */
public class InjectedBridgeApi {
    private final Config config;
    private final InjectedJsInterface jsInterface;

    public InjectedBridgeApi(Activity activity, Config config, InjectedJsInterface jsInterface) {
        this.config = config;
        this.jsInterface = jsInterface;
    }

    /**
     * Whether the app ships the bridge script of the version this SDK speaks.
     */
    public static boolean available(Activity activity) {
        return WebChromeHandler.isBridgeVersionSupported(activity);
    }

    /**
     * The config the bridge script is given, as a JSON object.
     */
    public String getSdkConfig() {
        JSONObject json = new JSONObject();
        // On a JSONException the error is logged and the fields already put are still returned, so
        // the result is always a JSON object string.
        try {
            json.put("landscape", config.landscape);
            json.put("version", config.version);
            json.put("sandbox", config.sandbox);
        } catch (JSONException e) {
            WebLog.logThrowable(e);
        }
        return json.toString();
    }

    /**
     * False when the message is no bridge call this SDK knows.
     */
    public boolean dispatch(String message) {
        JSONObject call;
        try {
            // Text that doesn't parse as a JSON object is no bridge call, and dispatch answers
            // false instead of throwing.
            call = new JSONObject(message);
        } catch (Exception e) {
            return false;
        }
        JSONObject params = call.optJSONObject("params");
        // A call without params, or whose params is not an object, still dispatches, with every
        // argument at its default.
        if (params == null) {
            params = new JSONObject();
        }
        // A missing method gives "", which falls to default. For example,
        // {"method":"onError","params":{"code":"12"}} calls onError(12, "") because optInt coerces
        // the numeric string and the absent message becomes "".
        switch (call.optString("method")) {
            case "alert":
                jsInterface.alert(params.optString("message"));
                return true;
            case "closeWindow":
                jsInterface.closeWindow();
                return true;
            case "getSDKToken":
                jsInterface.getSDKToken();
                return true;
            case "onError":
                jsInterface.onError(params.optInt("code"), params.optString("message"));
                return true;
            case "onProgress":
                jsInterface.onProgress(params.optInt("percent"));
                return true;
            case "onReady":
                jsInterface.onReady();
                return true;
            case "onUserLogin":
                jsInterface.onUserLogin(params.optString("data"));
                return true;
            case "onVerify":
                jsInterface.onVerify(params.optString("token"));
                return true;
            case "saveMigrateCode":
                jsInterface.saveMigrateCode(params.optString("code"));
                return true;
            case "saveToClipboard":
                jsInterface.saveToClipboard(params.optString("content"));
                return true;
            case "screenShot":
                jsInterface.screenShot();
                return true;
            case "toast":
                jsInterface.toast(params.optString("message"));
                return true;
            default:
                return false;
        }
    }
}
