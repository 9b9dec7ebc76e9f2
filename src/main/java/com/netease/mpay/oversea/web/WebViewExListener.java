/*
 * Adds the web view's page-load, error, title and URL-loading events to the bridge calls, so a
 * single listener object receives both kinds.
 */
package com.netease.mpay.oversea.web;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * The bridge calls and the page events of a WebViewEx.
 */
public interface WebViewExListener extends InjectedJsInterface {
    void onPageFinished(WebView view, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    void onReceivedTitle(WebView view, String title);

    boolean shouldOverrideUrlLoading(WebView view, String url);
}
