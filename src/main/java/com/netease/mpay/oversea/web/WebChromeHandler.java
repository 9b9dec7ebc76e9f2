/*
 * Extends WebChromeClient to link a WebView page with native code. When a page load reaches the
 * threshold kept by ProgressGate, onProgressChanged reads a bridge script from the app assets,
 * fills in the SDK config, adds a getSDKToken function on matching pages, and evaluates the script
 * in the page. The script calls back through JavaScript alert(), which onJsAlert passes to
 * InjectedBridgeApi after isMethodAllowedForUrl checks the URL. Injection and that check share the
 * URL regex built in the constructor, so the token function is only added on, and only accepted
 * from, URLs whose host matches.
 */
package com.netease.mpay.oversea.web;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WebChromeHandler extends WebChromeClient {
    /**
     * Accepts or rejects alert messages through dispatch, and supplies the config string that
     * replaces the placeholder in the injected script.
     */
    private InjectedBridgeApi bridgeApi;
    private ProgressGate progressGate = new ProgressGate();
    /**
     * Null when no patterns were given, which makes every getSDKToken check false.
     */
    private String urlPattern;

    private Activity activity;
    private InjectedJsInterface jsInterface;

    protected WebChromeHandler(Activity activity, Config config, ArrayList<String> urlPatterns, InjectedJsInterface jsInterface) {
        this.activity = activity;
        bridgeApi = new InjectedBridgeApi(activity, config, jsInterface);
        this.jsInterface = jsInterface;
        if (urlPatterns != null && !urlPatterns.isEmpty()) {
            StringBuilder urlPatternStr = new StringBuilder();
            urlPatternStr.append("^(http|https):\\/\\/");
            urlPatternStr.append("(");

            int index = 0;
            for (String url : urlPatterns) {
                urlPatternStr.append(url);
                if (index < (urlPatterns.size() - 1)) {
                    urlPatternStr.append("|");
                }
                index++;
            }
            urlPatternStr.append("){1}(?=[/:?#]|$)");

            this.urlPattern = urlPatternStr.toString();

            WebLog.log("regex:" + this.urlPattern);
        } else {
            this.urlPattern = null;
        }
    }

    /**
     * Parses the first asset line containing "version_code" as a complete JSON object by itself,
     * and returns true only when that value equals "2.2.0". A missing asset, a line that is not
     * valid JSON, or no such line all give false, with exceptions logged.
     */
    protected static boolean isBridgeVersionSupported(Activity activity) {
        try {
            AssetManager assetManager = activity.getAssets();
            InputStream inputStream = assetManager.open("netease_mpay_webview_js/netease_mpay_oversea__bridge.data");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("version_code")) {
                    String content = line.trim();
                    JSONObject jsonObject = new JSONObject(content);
                    String version = jsonObject.optString("version_code");
                    boolean result = false;
                    if (TextUtils.isEmpty(version)) {
                        result = false;
                    } else {
                        result = TextUtils.equals(version, "2.2.0");
                    }
                    inputStream.close();
                    return result;
                }
            }

            inputStream.close();
            return false;
        } catch (Exception e) {
            WebLog.logThrowable(e);
            return false;
        }
    }

    @Override
    public void onCloseWindow(WebView window) {
        WebLog.log("onCloseWindow:");

        // A close request from the page is passed to jsInterface rather than handled here.
        jsInterface.closeWindow();
    }

    @Override
    public boolean onCreateWindow(
            WebView webView, boolean isDialog, boolean isUserGesture, Message transportMsg) {
        WebLog.log("onCreateWindow:" + webView.getUrl());
        return super.onCreateWindow(webView, isDialog, isUserGesture, transportMsg);
    }

    /**
     * Handled means the method is allowed for this URL and dispatch accepted the message; the
     * alert is then confirmed and true is returned. Otherwise the result is cancelled and false is
     * returned.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        WebLog.log("onJsAlert : \nurl:" + url + "\nmessage :" + message);
        boolean handled = isMethodAllowedForUrl(url, message) && bridgeApi.dispatch(message);
        if(handled) {
            result.confirm();
            return true;
        } else {
            result.cancel();
            return false;
        }
    }

    /**
     * Only "getSDKToken" is gated by URL. A message that is not JSON, or that names any other
     * method, passes here and is left to dispatch. getSDKToken passes only when urlPattern exists
     * and matches the alert's URL.
     */
    private boolean isMethodAllowedForUrl(String url, String message) {
        String method;
        try {
            method = new JSONObject(message).optString("method");
        } catch (Exception e) {
            return true;
        }
        if (!"getSDKToken".equals(method)) {
            return true;
        }
        return !TextUtils.isEmpty(urlPattern) && !TextUtils.isEmpty(url)
                && Pattern.compile(urlPattern).matcher(url).find();
    }

    @Override
    public void onProgressChanged(WebView view, final int newProgress) {
        if (view == null) {
            return;
        }

        // jsInterface receives every progress value, including those that do not lead to
        // injection, because this runs before the gate check.
        jsInterface.onProgress(newProgress);
        if (!progressGate.shouldInject(newProgress)) {
            super.onProgressChanged(view, newProgress);
            return;
        }
        String pageUrl = view.getUrl();
        // Uses the same pattern as isMethodAllowedForUrl, applied to the current page URL.
        boolean needAppendGetSDKTokenActionMethod = false;
        if (!TextUtils.isEmpty(urlPattern) && !TextUtils.isEmpty(pageUrl)) {
            needAppendGetSDKTokenActionMethod = Pattern.compile(urlPattern).matcher(pageUrl).find();
        } else {
            needAppendGetSDKTokenActionMethod = false;
        }
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager assetManager = activity.getAssets();
            InputStream inputStream = assetManager.open("netease_mpay_webview_js/netease_mpay_oversea__bridge.data");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Only the placeholder text is replaced by the config string; the rest of the line
                // is kept.
                if (line.contains("sdk_config_template")) {
                    line = line.replace("sdk_config_template", bridgeApi.getSdkConfig());
                    sb.append(line);
                    sb.append("\n");
                } else if(line.contains("//getSDKToken")) {
                    if (needAppendGetSDKTokenActionMethod) {
                        sb.append("NMOJSBridgeCommon.prototype.getSDKTokenCallback = null;");
                        sb.append("\n        ");

                        sb.append("\n        NMOJSBridgeCommon.prototype.setSdkToken = function (token) {");
                        sb.append("\n            NMOJSBridgeCommon.prototype.getSDKTokenCallback.success(token);");
                        sb.append("\n        };");
                        sb.append("\n        ");

                        sb.append("\n        NMOJSBridgeCommon.prototype.getSDKToken = function (callback) {");
                        sb.append("\n            NMOJSBridgeCommon.prototype.getSDKTokenCallback = callback;");
                        sb.append("\n            alert(JSON.stringify({");
                        sb.append("\n                        \"method\": \"getSDKToken\"");
                        sb.append("\n                    }));");
                        sb.append("\n        };");
                        sb.append("\n");
                    }
                } else {
                    sb.append(line);
                    sb.append("\n");
                }
            }

            inputStream.close();
        } catch (Exception e) {
            WebLog.logThrowable(e);
        }

        // API 19 and later use evaluateJavascript; older versions load the script as a
        // "javascript:" URL.
        if (Build.VERSION.SDK_INT >= 19) {
            view.evaluateJavascript(sb.toString(), null);
            WebLog.log(view.getUrl() + ":load javascript:" + sb.toString());
        } else {
            view.loadUrl("javascript:" + sb.toString());
            WebLog.log(view.getUrl() + ":load javascript:" + sb.toString());
        }
        super.onProgressChanged(view, newProgress);
    }

    /**
     * Opens once each time progress climbs to the threshold: 100 on KitKat (API 19) and later, 25
     * before. For the sequence 10, 60, 100, 100 on API 19, only the first 100 returns true; any
     * later value below 100 resets it, so the next 100 returns true again.
     */
    private class ProgressGate {
        final int threshold;
        boolean reached = false;

        ProgressGate() {
            threshold = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 100 : 25;
        }

        boolean shouldInject(int progress) {
            if (progress >= threshold) {
                if (reached) {
                    return false;
                } else {
                    reached = true;
                    return true;
                }
            } else {
                reached = false;
                return false;
            }
        }
    }

}
