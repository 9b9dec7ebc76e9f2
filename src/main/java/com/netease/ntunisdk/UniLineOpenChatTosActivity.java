/*
 * Shows a terms page in a WebView, built from caller-supplied JSON, and reports the user's outcome
 * back to the launching activity. start launches this activity for a result. onCreate parses the
 * JSON, builds the URL and request headers from it, and loads the page into a frame whose layout
 * is looked up by name. Every page start goes to onPageStartedOut, which keeps waiting on the
 * initial URL, treats a "/terms/success" path as success and treats anything else as failure. The
 * result intent carries a "msg" extra: "success", "failure", "cancel" or "error json".
 */
package com.netease.ntunisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UniLineOpenChatTosActivity extends Activity {

    private static final String TAG = "UniLineOpenChatTosActivity";
    private static final String TERMS_OF_SERVICE_URL = "https://terms.line.me/line_Square_TOS_main";

    private JSONObject mJsonObject;

    private String mMsg;
    private String mUrl = null;

    /**
     * The caller gets the outcome in onActivityResult under this requestCode; "ext" is not read
     * here, but it comes back because setResult reuses this intent.
     */
    static void start(Activity activity, String json, String ext, int requestCode) {
        Intent intent = new Intent(activity, UniLineOpenChatTosActivity.class);
        intent.putExtra("json", json);
        intent.putExtra("ext", ext);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are resolved by name at runtime, so the host package must define this layout
        // and the frame id below.
        int id = getResources().getIdentifier("uni_line_open_chat_tos_layout", "layout", getPackageName());
        setContentView(id);
        // A missing extra or malformed JSON throws here and leaves mJsonObject null, which the
        // check below turns into an early failure.
        try {
            String jsonStr = getIntent().getStringExtra("json");
            mJsonObject = new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mJsonObject == null) {
            mMsg = "error json";
            // Ends with RESULT_CANCELED and "error json" before any WebView is created.
            endWithResult(false);
            return;
        }
        id = getResources().getIdentifier("uni_line_open_chat_tos_frame", "id", getPackageName());
        
        FrameLayout frameLayout = (FrameLayout) findViewById(id);
        WebView webView = createWebView();
        webView.loadUrl(getUrl(), getHeaders());
        frameLayout.addView(webView);
    }

    private String getUrl() {
        if (mUrl == null) {
            mUrl = mJsonObject.optString("url");
            if (TextUtils.isEmpty(mUrl)) {
                String apiDomain = mJsonObject.optString("apiDomain", "");
                if (!apiDomain.startsWith("http://") && !apiDomain.startsWith("https://")) {
                    apiDomain = "https://" + apiDomain;
                }
                if (apiDomain.endsWith("/")) {
                    apiDomain = apiDomain.substring(0, apiDomain.length() - 1);
                }
                mUrl = apiDomain + "/open-chat-gateway/" + mJsonObject.optString("version") + "/terms";
            }
        }
        return mUrl;
    }

    /**
     * These headers go only with the initial loadUrl, not with later navigations; absent keys
     * become empty strings through optString.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> headMap = new HashMap<>();
        headMap.put("X-Linegame-AppId", mJsonObject.optString("appId"));
        headMap.put("X-Linegame-UserToken", mJsonObject.optString("token"));
        headMap.put("X-Linegame-TokenType", mJsonObject.optString("tokenType"));
        return headMap;
    }

    @Override
    public void onBackPressed() {
        // Keeps any message already set; otherwise the result reads as a user cancel.
        if (TextUtils.isEmpty(mMsg)) {
            mMsg = "cancel";
        }
        setResult(false);
        super.onBackPressed();
    }

    private void endWithResult(boolean success) {
        setResult(success);
        finish();
    }

    private void setResult(boolean success) {
        int result;
        if (success) {
            result = Activity.RESULT_OK;
        } else {
            result = Activity.RESULT_CANCELED;
        }
        // Reusing the launching intent returns its "json" and "ext" extras to the caller along
        // with "msg".
        Intent data = getIntent();
        data.putExtra("msg", mMsg);
        setResult(result, data);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView() {
        WebView webView = new WebView(getApplicationContext());
        // There are two client variants because the WebResourceRequest overload of
        // shouldOverrideUrlLoading exists only from API 24; older devices call the String
        // overload.
        if (Build.VERSION.SDK_INT < 24) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    UniSdkUtils.i(TAG, "onPageStarted: " + view + " / " + url + " / " + favicon);
                    onPageStartedOut(url);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean shouldOverride = false;
                    UniSdkUtils.i(TAG, "shouldOverrideUrlLoading: " + view + " / " + url);
                    // Links to the fixed terms-of-service address open in an external viewer so
                    // the WebView never loads them. If starting that activity throws, returning
                    // false lets the WebView load the link itself, which onPageStartedOut then
                    // reports as a failure.
                    if (url.startsWith(TERMS_OF_SERVICE_URL)) {
                        shouldOverride = true;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            startActivity(intent);
                        } catch (Throwable t) {
                            shouldOverride = false;
                            t.printStackTrace();
                        }
                    } else {
                        shouldOverride = super.shouldOverrideUrlLoading(view, url);
                    }
                    return shouldOverride;
                }
            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    UniSdkUtils.i(TAG, "onPageStarted: " + view + " / " + url + " / " + favicon);
                    onPageStartedOut(url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    boolean shouldOverride = false;
                    UniSdkUtils.i(TAG, "shouldOverrideUrlLoading: " + view + " / " + request);
                    // A null request gets the default handling.
                    if (request != null) {
                        UniSdkUtils.i(TAG, "shouldOverrideUrlLoading: " + request.getUrl());
                        String url = request.getUrl().toString();
                        if (url.startsWith(TERMS_OF_SERVICE_URL)) {
                            shouldOverride = true;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                startActivity(intent);
                            } catch (Throwable t) {
                                shouldOverride = false;
                                t.printStackTrace();
                            }
                        } else {
                            shouldOverride = super.shouldOverrideUrlLoading(view, request);
                        }
                    } else {
                        shouldOverride = super.shouldOverrideUrlLoading(view, request);
                    }

                    return shouldOverride;
                }
            });
        }
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled, and scripts may open windows without a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        return webView;
    }

    /**
     * A start at the initial URL, with or without a trailing slash, is ignored. Any URL containing
     * "/terms/success" ends with RESULT_OK. Any other loaded URL ends with failure, including an
     * unrelated link the user follows. Because getUrl is cached, this check matches what onCreate
     * loaded.
     */
    private void onPageStartedOut(String url) {
        if (url.equals(getUrl()) || url.equals(getUrl() + "/")) {
            // still on the terms page itself, keep waiting
        } else if (url.contains("/terms/success")) {
            mMsg = "success";
            endWithResult(true);
        } else {
            mMsg = "failure";
            endWithResult(false);
        }
    }

}
