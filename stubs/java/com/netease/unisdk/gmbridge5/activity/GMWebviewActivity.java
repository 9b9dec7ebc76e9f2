// Stand-in for the GM bridge SDK's page (com.netease.unisdk.gmbridge5.activity): a WebView showing the
// bridge's local page; leaving it tells the bridge that the page closed.
package com.netease.unisdk.gmbridge5.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.GmSettings;

public class GMWebviewActivity extends Activity {
    private static GMWebviewActivity instance;
    private WebView webView;

    public static GMWebviewActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setRequestedOrientation(GmSettings.ORIENTATION);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        GmBridge bridge = GmBridge.getCurrent();
        webView.loadDataWithBaseURL(null, bridge == null ? "" : bridge.getPageHtml(), "text/html", "UTF-8", null);
        setContentView(webView);
    }

    /** Calls the page's JS function with the given argument. */
    public void jsCallback(String params, String function) {
        webView.loadUrl("javascript:" + function + "(" + org.json.JSONObject.quote(params) + ")");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        GmBridge bridge = GmBridge.getCurrent();
        if (bridge != null) {
            bridge.onPageClosed();
        }
    }
}
