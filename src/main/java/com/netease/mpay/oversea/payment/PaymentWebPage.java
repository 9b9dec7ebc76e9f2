/*
 * Shows a payment web page inside MpayActivity and reports back through the payment callback when
 * it closes. start packs the PaymentWebData into a bundle that onCreate unpacks; without data or a
 * URL in extra, the page closes at once. onLoginDataReady loads the stored login info and builds
 * the layout and title bar, then onUiReady registers the web view with the SDK config and channel
 * list and loads the URL. The page answers WebViewExListener calls by injecting the SDK token or
 * copy status as JavaScript, opening channel URLs outside the web view, and closing on errors.
 */
package com.netease.mpay.oversea.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginException;
import com.netease.mpay.oversea.util.ClipboardUtil;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.ui.BaseLoginUi;
import com.netease.mpay.oversea.ui.SoftInputAdjuster;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.WindowUtil;

public class PaymentWebPage extends BaseLoginUi implements WebViewExListener {

    /**
     * Unpacked in onCreate; its extra holds the URL to load and its payload is the key for reading
     * the stored login info.
     */
    protected TransmissionData.PaymentWebData paymentData;
    protected LoginInfo loginInfo;

    protected WebViewEx webView;
    protected ProgressBar progressBar;
    protected SoftInputAdjuster landscapeHelper;

    public PaymentWebPage(FragmentActivity activity) {
        super(activity);
    }

    /**
     * The data is nested: a Bundle holding it under "data" is itself put in the intent under
     * "data", matching the unpacking in onCreate.
     */
    public static void start(Activity activity, TransmissionData.PaymentWebData data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        Intent intent = new Intent();
        intent.putExtra("data", bundle);
        MpayActivity.launchWithType(activity, 27, intent);
    }


    /**
     * Every close path goes through here, so the callback, when present, hears code 2003 whether
     * the page was closed by the user, by the page or by an error.
     */
    private void closeWithResult() {
        if (paymentData != null) {
            PaymentCallback callback = paymentData.getCallback();
            if (callback != null) {
                callback.onPaymentFinish(2003);
            }
        }
        activity.finish();
    }

    @Override
    protected void onLoginDataReady() {
        // Skipped for an empty payload, leaving loginInfo null so getSDKToken sends an empty
        // token.
        if (!TextUtils.isEmpty(paymentData.payload)) {
            loginInfo = new AccountStore(activity, paymentData.payload).loginInfoStore().getLoginInfo();
        }
        activity.setContentView(R.layout.netease_mpay_oversea__web);
        // SoftInputAdjuster is attached only in landscape layouts and detached in onDestroy.
        if (activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            landscapeHelper = SoftInputAdjuster.attach(activity);
        }
        progressBar = (ProgressBar) activity.findViewById(R.id.netease_mpay_oversea__loading);
        TitleBarView titleBarView = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBarView.setReturnStyle(TitleBarView.ReturnStyle.CLOSE);
        titleBarView.setup(new WindowUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                onCloseClicked();
            }
        }, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        // A missing bundle or a bad parcel is logged and leaves paymentData null, which the next
        // check turns into a close.
        try {
            Bundle bundle = intent.getBundleExtra("data");
            paymentData = bundle.getParcelable("data");
        } catch (Exception e) {
            Logger.logError(e);
        }
        if (paymentData == null || TextUtils.isEmpty(paymentData.extra)) {
            closeWithResult();
            return;
        }
        onLoginDataReady();
        onUiReady();

    }

    public void raiseError(LoginError loginError) throws RequestException {
        throw new RequestException(loginError);
    }

    @Override
    final public void alert(String msg) {
        Alerter.AlertDialogBuilder.cancellableDialog(activity, msg, activity.getString(R.string.netease_mpay_oversea__confirm_sure), null).show();
    }

    @Override
    public void onUiReady() {
        // Must follow onLoginDataReady, since the web view is looked up in the layout that method
        // sets.
        webView = (WebViewEx) activity.findViewById(R.id.netease_mpay_oversea__webview);
        boolean isLandscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);
        webView.registered(activity, new Config(isLandscape, "a2.4.0", SdkManager.getInstance().isSandbox()), SdkManager.getSessionState().getOrderedChannels(), this);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(paymentData.extra);
    }

    protected void onCloseClicked() {
        closeWithResult();
    }

    @Override
    public void closeWindow() {
        closeWithResult();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (landscapeHelper != null) {
            landscapeHelper.detach();
        }

    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the web history and closes only at its start; the press is always
        // consumed.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            closeWithResult();
        }
        return true;
    }

    @Override
    public void getSDKToken() {
        // Falls back to an empty string when there is no login info or token; the token is placed
        // between double quotes in a setSdkToken call run in the page.
        String sdkToken = (loginInfo != null && !TextUtils.isEmpty(loginInfo.token)) ? loginInfo.token : "";
        String sessionToken = "javascript:" + "NMOJSBridge.Common.setSdkToken" + "(\"" + sdkToken + "\");";
        Logger.logTagged("QA", "getSDKToken");
        webView.loadUrl(sessionToken);
    }

    @Override
    public void onError(int code, String msg) {
        Logger.logTagged("QA", "onError:\ncode:" + code + "\nmessage:" + msg);
        if (TextUtils.isEmpty(msg)) {
            msg = activity.getString(R.string.netease_mpay_oversea__user_center_login_error);
        }
        // raiseError always throws; when that is caught as LoginException, the page closes with
        // code 2003.
        LoginError error = new LoginError(code, msg);
        try {
            raiseError(error);
        } catch (LoginException e) {
            closeWithResult();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onProgress(int progress) {
        Logger.logTagged("QA", "onProgress " + progress);

        if (progressBar == null) {
            return;
        }
        // At 80 or more the bar hides; below that it reappears if hidden and shows the value, so
        // 50 shows half progress while 85 hides it.
        if (progress >= 80) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(progress);
        }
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
        TitleBarView titleBarView = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        // The title is passed through sanitizeUrl before it reaches the title bar.
        title = WindowUtil.sanitizeUrl(title);
        titleBarView.setTitle(title);
    }

    @Override
    public void onUserLogin(String username) {
    }

    @Override
    public void onVerify(String extra) {
    }

    @Override
    public void saveMigrateCode(String migrateCode) {
    }

    @Override
    public void saveToClipboard(String text) {
        boolean success = ClipboardUtil.copy(activity, text);
        // Reports the copy result back to the page as a true or false argument.
        webView.loadUrl("javascript:" + "NMOJSBridgeCommon.prototype" + ".setCopyStatus(" + success + ");");
    }

    @Override
    public void screenShot() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only URLs beginning with a supported channel prefix leave the web view, through an
        // ACTION_VIEW intent; if starting it throws, the web view handles the URL itself.
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        for (String channel : SdkManager.getSessionState().getSupportedChannels()) {
            if (url.startsWith(channel)) {
                Logger.log("jump to " + channel);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    final public void toast(String msg) {
        Alerter.AlertDialogBuilder.toast(activity, msg).show();
    }
}
