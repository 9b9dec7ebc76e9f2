/*
 * Hosts a web page that performs login or verification inside the activity. checkIntent reads the
 * WebData payload and its page URL. onCredentials then clears cookies, inflates the web layout and
 * loads that URL. From there the page drives the flow through the WebViewExListener callbacks:
 * user login, verify, errors, and bridge requests for the token, screenshots, the clipboard and
 * saved images. Replies to the page go back as javascript: URLs loaded into the same web view, and
 * outcomes are reported to stateHandler. A verify payload's callback gets onResult when the page
 * reports a token, and onCancel on cancel, close and destroy.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.data.request.account.BindAccountRequest;
import com.netease.mpay.oversea.login.AlertType;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.ClipboardUtil;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.DeviceInfoStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.ImageSaveTask;
import com.netease.mpay.oversea.task.TransferImageRenderer;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.WindowUtil;

import java.io.File;
import java.io.FileOutputStream;

public class WebLoginUi extends BaseLoginPage<TransmissionData.WebData> implements WebViewExListener {
    protected ProgressBar progressBar;
    /**
     * Set only when the landscape resource flag is true; onDestroy detaches it when present.
     */
    protected SoftInputAdjuster landscapeHelper;
    /**
     * Non-null from initWebView until releaseWebView, which uses it as the sign that the web
     * layout is still attached.
     */
    private View webContainer;
    protected WebViewEx webView;

    /**
     * Filled by checkIntent from the payload's pageUrl and loaded once the web view exists.
     */
    private String url;

    public WebLoginUi(Activity activity, LoginType loginType, String userName, TransmissionData.WebData data) {
        super(activity, loginType, userName, data);
    }

    /**
     * Used when no account context is known: the login type is UNKNOWN and the user name is empty.
     */
    public WebLoginUi(FragmentActivity activity, TransmissionData.WebData data) {
        super(activity, LoginType.UNKNOWN, "", data);
    }

    /**
     * A fresh instance reports failure with a null path; captureScreenshot sets both fields only
     * after the file is written.
     */
    private static class ScreenshotResult {
        boolean success;
        String path;

        private ScreenshotResult() {
        }
    }

    /**
     * Draws the web view at its current size into an RGB_565 bitmap and writes it to the public
     * DCIM Camera folder. It then broadcasts a media-scan request for the file. It returns the
     * failed default without writing when the activity is gone or finishing, storage permission is
     * missing, or the folder can't be created. Any exception while writing also yields failure.
     */
    private ScreenshotResult captureScreenshot(WebView webView) {
        ScreenshotResult result = new ScreenshotResult();
        if (this.activity2 != null && !this.activity2.isFinishing()) {
            if (!AndroidUtils.hasStoragePermission(this.activity2)) {
                return result;
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (dir != null) {
                if (!dir.exists() && !dir.mkdirs()) {
                    return result;
                }
                Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.RGB_565);
                webView.draw(new Canvas(bitmap));
                try {
                    // The name joins the stored user id and a timestamp; for example, user id "a
                    // b/c" becomes "a_b_c_" plus the timestamp and ".png" after sanitizing.
                    String fileName = sanitizeFileName(new AccountStore(this.activity2, this.loginData.payload).loginInfoStore().getUserId() + "_" + AndroidUtils.getTimestamp()
                            + ".png");
                    File file = new File(dir, fileName);
                    Logger.log("screenshot:" + file.getName());
                    FileOutputStream stream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    stream.close();
                    String absolutePath = file.getAbsolutePath();
                    this.activity2.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                            Uri.parse("file://" + absolutePath)));
                    result.success = true;
                    result.path = absolutePath;
                } catch (Exception e) {
                    result.success = false;
                    result.path = null;
                    return result;
                } finally {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                return result;
            }
        }
        return result;
    }

    @NonNull
    private String sanitizeFileName(String fileName) {
        if (fileName == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        if (fileName.contains("/")) {
            fileName = fileName.replace("/", "_");
        }
        if (fileName.contains(" ")) {
            return fileName.replace(" ", "_");
        }
        return fileName;
    }

    /**
     * Nests the payload in a bundle under "data" and puts that bundle in the intent under "data".
     * This is the same nesting that checkIntent and BaseLoginUi.onCreate read back. The intent is
     * then handed to the web view launcher.
     */
    public static void start2(Activity activity, TransmissionData.WebData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        MpayActivity.launchWebView(activity, intent);
    }

    /**
     * The web view is removed first; error 10001 is then reported with the generic user-center
     * login error text, shown as a toast.
     */
    private void showLoginError() {
        releaseWebView();
        this.stateHandler.onError(10001, new LoginError(10001, this.activity2.getString(R.string.netease_mpay_oversea__user_center_login_error), AlertType.TOAST, null, null, null));
    }

    /**
     * Adds the web layout over the activity's existing content at full size (-1 is MATCH_PARENT)
     * and wires the title bar's close button to cancelLogin. It then registers this object as the
     * web view's listener, passing the orientation flag, version string, sandbox flag and ordered
     * channels. It returns false and reports a login error when the layout has no web view.
     */
    private boolean initWebView() {
        this.webContainer = LayoutInflater.from(this.activity2).inflate(R.layout.netease_mpay_oversea__web, (ViewGroup) null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
        this.activity2.addContentView(this.webContainer, params);
        // Replaces the inflated root with the node found by id; releaseWebView later removes this
        // node from its parent.
        this.webContainer = this.activity2.findViewById(R.id.netease_mpay_oversea__web_layout);


        if (this.activity2.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            this.landscapeHelper = SoftInputAdjuster.attach(this.activity2);
        }

        this.progressBar = (ProgressBar) this.activity2.findViewById(R.id.netease_mpay_oversea__loading);
        TitleBarView titleBar = (TitleBarView) this.activity2.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBar.setReturnStyle(TitleBarView.ReturnStyle.CLOSE);
        titleBar.setup(new WindowUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                WebLoginUi.this.cancelLogin();
            }
        }, "");
        this.webView = (WebViewEx) this.activity2.findViewById(R.id.netease_mpay_oversea__webview);
        if (this.webView != null) {
            // The page is told whether this build lays out in landscape.
            boolean landscape = this.activity2.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
            this.webView.registered(this.activity2, new Config(landscape, "a2.4.0", SdkManager.getInstance().isSandbox()), SdkManager.getSessionState().getOrderedChannels(), this);
            this.webView.requestFocus();
            // 0 is View.SCROLLBARS_INSIDE_OVERLAY.
            this.webView.setScrollBarStyle(0);
            return true;
        }
        showLoginError();
        return false;
    }

    /**
     * Only a verify payload carries a VerifyCallback; plain web payloads go straight to
     * hideLoading. Cancel, close and destroy all call this, so one callback can receive onCancel
     * more than once.
     */
    private void notifyVerifyCancel() {
        TransmissionData.WebData webData = this.loginData;
        if (webData instanceof TransmissionData.VerifyWebData) {
            WebLoginVerifier.VerifyCallback callback = ((TransmissionData.VerifyWebData) webData).getCallback2();
            if (callback != null) {
                callback.onCancel();
            }
        }
        hideLoading();
    }

    @Override
    protected LoginError toLoginError(LoginFailure failure) {
        return new LoginError();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 12 go to the dispatcher together with the payload's callback;
        // other codes are ignored here.
        if (12 == requestCode) {
            this.dispatcher.handleResult(data, ((TransmissionData.WebData) this.loginData).getCallback());
        }
    }

    @Override
    protected void onCredentials(String account, String token) {
        clearCookies();
        if (initWebView()) {
            Logger.log("url:" + this.url);
            this.webView.loadUrl(this.url);
        }
    }

    @Override
    protected boolean checkIntent(Intent intent) {
        if (this.loginData == null) {
            try {
                this.loginData = intent.getBundleExtra("data").getParcelable("data");
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        if (this.loginData == null) {
            notifyVerifyCancel();
            this.dispatcher.dispatchResult(new LoginResultDispatcher.CloseViewResult(), null);
            return false;
        }
        this.url = getUrlFromData();
        if (TextUtils.isEmpty(this.url)) {
            notifyVerifyCancel();
            this.dispatcher.dispatchResult(new LoginResultDispatcher.CloseViewResult(), ((TransmissionData.WebData) this.loginData).getCallback());
            return false;
        }
        return true;
    }

    @Override
    public final void alert(String content) {
        Alerter.AlertDialogBuilder.cancellableDialog(this.activity2, content, this.activity2.getString(R.string.netease_mpay_oversea__confirm_sure), null).show();
    }

    @Override
    protected LoginProvider createApiClient() {
        return new LoginProvider() {
            @Override
            public void logout2() {
            }

            @Override
            public void login2(Activity activity, WindowLoginUi callbackHost, boolean isRestart, LoginCallback loginCallback) {
                loginCallback.onSuccess(null, null);
            }
        };
    }

    @Override
    protected void showLoading() {
    }

    @Override
    public void closeWindow() {
        notifyVerifyCancel();
        this.stateHandler.onError(10003, toLoginError(new LoginFailure(LoginFailure.FailureKind.LOGIN_CANCEL)));
    }

    /**
     * Tears down the web view and reports a verify cancel when the page closes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SoftInputAdjuster softInputAdjuster = this.landscapeHelper;
        if (softInputAdjuster != null) {
            softInputAdjuster.detach();
        }
        notifyVerifyCancel();
        // Destroys the view but, unlike releaseWebView, leaves webContainer where it is.
        WebViewEx webViewEx = this.webView;
        if (webViewEx != null) {
            webViewEx.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        WebViewEx webViewEx = this.webView;
        if (webViewEx != null && webViewEx.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        cancelLogin();
        return true;
    }

    @Override
    public void getSDKToken() {
        String token = "";
        if (this.currentAccount != null && !TextUtils.isEmpty(this.currentAccount.token)) {
            token = this.currentAccount.token;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:NMOJSBridge.Common.setSdkToken(\"");
        sb.append(token);
        sb.append("\");");
        Logger.logTagged("QA", "getSDKToken");
        WebViewEx webViewEx = this.webView;
        if (webViewEx != null) {
            webViewEx.loadUrl(sb.toString());
        } else {
            showLoginError();
        }
    }

    @Override
    protected boolean isApiLoginNeeded() {
        return false;
    }

    protected String getUrlFromData() {
        // Returns null, not an empty string, when the payload or its pageUrl is missing or empty.
        TransmissionData.WebData webData = this.loginData;
        if (webData == null || TextUtils.isEmpty(((TransmissionData.WebData) webData).pageUrl)) {
            return null;
        }
        return ((TransmissionData.WebData) this.loginData).pageUrl;
    }

    @Override
    public void onError(int errorCode, String message) {
        Logger.logTagged("QA", "onError:\ncode:" + errorCode + "\nmessage:" + message);
        releaseWebView();
        if (TextUtils.isEmpty(message)) {
            message = this.activity2.getString(R.string.netease_mpay_oversea__user_center_login_error);
        }
        LoginError error = new LoginError(RequestException.toResultCode(errorCode), message);
        if (RequestException.isTokenError(errorCode)) {
            if (this.currentAccount != null) {
                this.currentAccount.token = null;
                new AccountStore(this.activity2, ((TransmissionData.WebData) this.loginData).payload).loginInfoStore().save(this.currentAccount);
            }
            this.stateHandler.onSuccess(error);
        } else if (RequestException.isForwardedError(errorCode)) {
            this.stateHandler.onSelect(error);
        } else {
            this.stateHandler.onError(RequestException.toResultCode(errorCode), error);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onProgress(int newProgress) {
        Logger.logTagged("QA", "onProgress " + newProgress);
        ProgressBar progressBar = this.progressBar;
        if (progressBar == null) {
            return;
        }
        if (newProgress >= 80) {
            progressBar.setVisibility(8);
            return;
        }
        if (progressBar.getVisibility() == 8) {
            this.progressBar.setVisibility(0);
        }
        this.progressBar.setProgress(newProgress);
    }

    @Override
    public final void onReady() {
        Logger.logTagged("QA", "onReady");
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Logger.logTagged("QA", "onReceivedTitle:" + title);
        ((TitleBarView) this.activity2.findViewById(R.id.netease_mpay_oversea__title_bar)).setTitle(WindowUtil.sanitizeUrl(title));
    }

    @Override
    public void onUserLogin(String json) {
        Logger.logTagged("QA", "onUserLogin");
        releaseWebView();
        AccountInfo2 data = BindAccountRequest.parse(json);
        AccountDetail deviceInfo = DeviceInfoStore.getInstance(this.activity2, ((TransmissionData.WebData) this.loginData).payload).getDeviceInfo();
        if (data == null) {
            this.stateHandler.onError(10001, new LoginError(10001, this.activity2.getString(R.string.netease_mpay_oversea__user_center_login_error), AlertType.TOAST, null, null, null));
            return;
        }
        LoginType loginType = this.loginType;
        // When the account lists bound types and none of them matches this page's login type, the
        // first bound type replaces it. A null or empty list keeps the page's type.
        if (data.boundAccountTypes != null && !data.boundAccountTypes.isEmpty() && !data.boundAccountTypes.contains(loginType)) {
            loginType = data.boundAccountTypes.get(0);
        }
        // The type is filled only when the server left it null or UNKNOWN; it is overwritten below
        // with the saved account's type in any case.
        if (data.accountType == null || data.accountType == LoginType.UNKNOWN) {
            data.accountType = loginType;
        }
        boolean isGuest = LoginType.GUEST == loginType;
        // The builder starts from the current account as its base and records the payload's login
        // type as the scene.
        LoginInfo account = new LoginInfo.AccountInfoBuilder(data.userId, data.token, data.loginToken, data.account, loginType, data.boundAccountIds, data.boundAccountTypes).withBase(this.currentAccount).withScene(((TransmissionData.WebData) this.loginData).loginType).build();
        if (!this.guestLoginPending) {
            new AccountStore(this.activity2, ((TransmissionData.WebData) this.loginData).payload).loginInfoStore().save(account);
        }
        // The caller sees the type that was built into the saved account, not the raw server
        // value.
        data.accountType = account.loginType;
        this.stateHandler.onChannelLogin(deviceInfo.id, data, isGuest);
    }

    @Override
    public void onVerify(String verifyToken) {
        TransmissionData.WebData webData = this.loginData;
        if (webData instanceof TransmissionData.VerifyWebData) {
            WebLoginVerifier.VerifyCallback callback = ((TransmissionData.VerifyWebData) webData).getCallback2();
            if (callback != null) {
                callback.onResult(verifyToken);
            }
            this.activity2.finish();
        }
    }

    @Override
    protected void hideLoading() {
    }

    protected void cancelLogin() {
        notifyVerifyCancel();
        this.stateHandler.onError(10003, toLoginError(new LoginFailure(LoginFailure.FailureKind.LOGIN_CANCEL)));
    }

    /**
     * Guarded by webContainer rather than webView: it destroys the web view and detaches the
     * container from its parent. Once webContainer is null, further calls do nothing.
     */
    protected final void releaseWebView() {
        if (this.webContainer != null) {
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
            ((ViewGroup) this.webContainer.getParent()).removeView(this.webContainer);
            this.webContainer = null;
        }
    }

    /**
     * API 21 and up use the asynchronous remove calls with null callbacks, then flush. Older
     * versions must create CookieSyncManager before using CookieManager and sync it afterwards.
     * Failures are only logged.
     */
    protected void clearCookies() {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().removeSessionCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.createInstance(this.activity2);
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                CookieSyncManager.createInstance(this.activity2).sync();
            }
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    @Override
    public void saveMigrateCode(String url) {
        String userId = new AccountStore(this.activity2, this.loginData.payload).loginInfoStore().getUserId();
        String filename = userId + "_" + AndroidUtils.getTimestamp() + ".png";
        if (AndroidUtils.hasStoragePermission(this.activity2)) {
            String filePath = ImageSaveTask.getFilePath(filename);
            String suffix = AndroidUtils.getFormattedString(this.activity2, R.string.netease_mpay_oversea__login_inherit_suffix, userId);
            String name = "";
            if (this.currentAccount != null) {
                name = this.currentAccount.userId;
            }
            new ImageSaveTask(this.activity2, filePath, new TransferImageRenderer(this.activity2, url, name, suffix)).start();
            if (this.webView == null) {
                showLoginError();
                return;
            }
            this.webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setSavedStatus(true, \"" + filePath + "\");");
            return;
        }
        this.webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setSavedStatus(false, \"" + filename + "\");");
    }

    @Override
    public void saveToClipboard(String content) {
        boolean res = ClipboardUtil.copy(this.activity2, content);
        this.webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + res + ");");
    }

    @Override
    public void screenShot() {
        ScreenshotResult result = captureScreenshot(this.webView);
        Logger.logTagged("QA", "screenshot:" + result.success + ",path = " + result.path);
        if (this.webView != null) {
            this.webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setSavedStatus(" + result.success + ", \"" + result.path + "\");");
            return;
        }
        showLoginError();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        for (String schemeRequired : SdkManager.getSessionState().getSupportedChannels()) {
            if (url.startsWith(schemeRequired)) {
                Logger.log("jump to " + schemeRequired);
                try {
                    this.activity2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public final void toast(String msg) {
        Alerter.AlertDialogBuilder.toast(this.activity2, msg).show();
    }
}
