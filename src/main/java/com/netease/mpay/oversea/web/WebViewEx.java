/*
 * Extends WebView to strip one built-in script bridge on API 11 to 16, refuse script interfaces
 * below API 17, and set up pages through registered. registered stores a weak reference to the
 * activity, prepares a cache folder, and switches on JavaScript, DOM storage and app cache. When a
 * listener is given, it also installs a chrome client and a page client. These forward page
 * events, script calls and errors to that single WebViewExListener.
 */
package com.netease.mpay.oversea.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WebViewEx extends WebView {
    
    /**
     * Chrome handler created in registered; stays null when no listener is passed.
     */
    private WebChromeHandler chromeClient;
    
    /**
     * Weak, so this view does not keep the activity reachable; left unset when registered gets a
     * null activity.
     */
    private WeakReference<Activity> activityRef;
    
    @SuppressWarnings("deprecation")
    public WebViewEx(Context context) {
        super(context);
        // Every constructor calls this, so the bridge is removed however the view is created.
        removeSearchBoxBridge();
    }

    @SuppressWarnings("deprecation")
    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeSearchBoxBridge();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        removeSearchBoxBridge();
    }

    @SuppressLint("NewApi")
    public WebViewEx(Context context, AttributeSet attrs, int defStyle,
            boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        removeSearchBoxBridge();
    }
    
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void removeSearchBoxBridge() {
        // Removes the interface registered under searchBoxJavaBridge_ on API 11 to 16 only; other
        // versions leave the interface list untouched.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        // Below API 17 the call is dropped silently, so no object is exposed to page scripts on
        // those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.addJavascriptInterface(object, name);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void registered(Activity activity, 
                           final Config config, 
                           final ArrayList<String> domains,
                           final WebViewExListener webViewListener) {

        // A null activity leaves any earlier reference in place.
        if(activity != null) {
            activityRef = new WeakReference<Activity>(activity);
        }

        // Folder under the app's cache directory named after this class's runtime package; mkdir
        // creates only that last level.
        File cacheDir = new File(getContext().getApplicationContext().getCacheDir(),
                                 this.getClass().getPackage().getName());
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        WebLog.logWithArgs("QA", "sdkCacheDir:" + cacheDir.toString());
        // 16 * 1024 * 1024 = 16,777,216 bytes, a 16 MiB limit for the app cache.
        getSettings().setAppCacheMaxSize(16 * 1024 * 1024);
        getSettings().setDefaultTextEncodingName("UTF-8");
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // From API 16 on, pages loaded from file URLs may not read other file URLs or other
            // origins; these setters do not exist on older versions.
            getSettings().setAllowUniversalAccessFromFileURLs(false);
            getSettings().setAllowFileAccessFromFileURLs(false);
        }
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // Without a listener the settings still apply, but no chrome or page client is installed.
        if(webViewListener == null) {
            return;
        }
        
        // Each InjectedJsInterface method forwards its call to the listener with its arguments as
        // given.
        chromeClient = new WebChromeHandler(activity,
                                            config,
                                            domains,
                                            new InjectedJsInterface() {
            
            @Override
            public void alert(String message) {
                webViewListener.alert(message);
            }

            @Override
            public void closeWindow() {
                webViewListener.closeWindow();
            }

            @Override
            public void getSDKToken() {
                webViewListener.getSDKToken();
            }

            @Override
            public void onError(int code, String message) {
                webViewListener.onError(code, message);
            }

            @Override
            public void onProgress(int percent) {
                webViewListener.onProgress(percent);
            }

            @Override
            public void onReady() {
                webViewListener.onReady();
            }

            @Override
            public void onUserLogin(String loginData) {
                webViewListener.onUserLogin(loginData);
            }

            @Override
            public void onVerify(String token) {
                webViewListener.onVerify(token);
            }

            @Override
            public void saveMigrateCode(String migrateCode) {
                webViewListener.saveMigrateCode(migrateCode);
            }

            @Override
            public void saveToClipboard(String content) {
                webViewListener.saveToClipboard(content);
            }

            @Override
            public void screenShot() {
                webViewListener.screenShot();
            }

            @Override
            public void toast(String message) {
                webViewListener.toast(message);
            }
        }) {
            // Title updates are overridden to go straight to the listener.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                webViewListener.onReceivedTitle(view, title);
            }
        };

        setWebChromeClient(chromeClient);
        
        setWebViewClient(new WebViewClient() {
            @Override
            public void onFormResubmission(WebView view,
                    Message dontResend, Message resend) {
                // Always resends on form resubmission, so reloading a POST result repeats the
                // request without asking.
                resend.sendToTarget();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The default handling runs before each listener callback.
                super.onPageFinished(view, url);
                webViewListener.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webViewListener.onPageStarted(view, url, favicon);
            }

            @Override
            @Deprecated
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webViewListener.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            @SuppressLint("NewApi")
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The defaults of -1, an empty description and a null URL remain if reading the
                // request or error throws; the listener is called either way.
                int errorCode = -1;
                String description = "";
                String failingUrl = null;
                try {
                    failingUrl = request.getUrl().toString();
                    errorCode = error.getErrorCode();
                    // String.valueOf turns a null description into the text null.
                    description = String.valueOf(error.getDescription());
                }
                catch (Exception e) {
                    WebLog.logThrowable(e);
                }
                webViewListener.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The listener decides first; returning true stops the load here, and otherwise
                // the default WebViewClient result is returned.
                boolean handled = webViewListener.shouldOverrideUrlLoading(view, url);
                if(handled) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });
    }

}
