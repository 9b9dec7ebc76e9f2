/*
 * Gives static entry points that start the login, feedback, user-center, web and payment screens
 * by passing the caller's Activity and transfer data to the matching page class. Most methods
 * forward their arguments unchanged. loginWithProvider picks the page from the login channel and,
 * for some channels, rewraps the login data as web data first. No state is kept between calls, so
 * the methods can be called in any order.
 */
package com.netease.mpay.oversea.login2;

import android.app.Activity;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.payment.PaymentWebPage;
import com.netease.mpay.oversea.ui.AmazonLoginPage;
import com.netease.mpay.oversea.ui.DmmLoginHandler;
import com.netease.mpay.oversea.ui.FacebookLoginView;
import com.netease.mpay.oversea.ui.FeedbackView;
import com.netease.mpay.oversea.ui.GoogleLogin;
import com.netease.mpay.oversea.ui.GuestLogin;
import com.netease.mpay.oversea.ui.InheritLogin;
import com.netease.mpay.oversea.ui.LineGameHandler;
import com.netease.mpay.oversea.ui.LineHandler;
import com.netease.mpay.oversea.ui.LoginChannelPage;
import com.netease.mpay.oversea.ui.NintendoLoginPage;
import com.netease.mpay.oversea.ui.PsnLoginPage;
import com.netease.mpay.oversea.ui.SteamLoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.TwitterLoginPage;
import com.netease.mpay.oversea.ui.UserCenterPage;
import com.netease.mpay.oversea.ui.WechatLoginPage;

public class LoginLauncher {

    /**
     * Starts the same MpayActivity login flow as openMpayLogin, and both pass the data through
     * untouched.
     */
    public static void openMpayActivity(Activity activity, TransmissionData.LoginData data) {
        MpayActivity.launchLogin(activity, data);
    }

    public static void openFeedback(Activity activity, TransmissionData.FeedbackData data) {
        FeedbackView.start(activity, data);
    }

    public static void openLoginWithUi(Activity activity, TransmissionData.LoginDataWithUI data) {
        UserCenterPage.launch(activity, data);
    }

    /**
     * Bundles the order id, payment token and callback into PaymentWebData, so the payment page
     * carries its own callback for the result.
     */
    public static void startPayment(Activity activity, String orderId, String payToken, PaymentCallback callback) {
        PaymentWebPage.start(activity, new TransmissionData.PaymentWebData(orderId, payToken, callback));
    }

    /**
     * Web data is shown through InheritLogin, the same page the INHERIT branch of
     * loginWithProvider uses.
     */
    public static void openWeb(Activity activity, TransmissionData.WebData data) {
        InheritLogin.launch(activity, data);
    }

    /**
     * Discards the boolean from loginWithProvider, so a channel with no page, such as UNKNOWN,
     * TOKEN or MORE, does nothing and the caller is not told.
     */
    public static void login(Activity activity, LoginType type, TransmissionData.LoginData data) {
        LoginLauncher.loginWithProvider(activity, type, data);
    }

    public static void openMpayDialog(Activity activity, TransmissionData.LoginData data) {
        MpayActivity.launchLoginWithUi(activity, data);
    }

    public static void openUiDialog(Activity activity, TransmissionData.LoginDataWithUI data) {
        LoginChannelPage.launch(activity, data);
    }

    /**
     * Returns true once a page has been started for the channel and false when the channel has no
     * branch here. The checks run in order and at most one page is launched. SDK availability is
     * not checked here; SdkAvailability.isProviderAvailable answers that.
     */
    public static boolean loginWithProvider(Activity activity, LoginType provider, TransmissionData.LoginData data) {
        if (provider == LoginType.GUEST) {
            GuestLogin.launch(activity, false, data);
        } else if (provider == LoginType.FACEBOOK) {
            FacebookLoginView.start(activity, data);
        } else if (provider == LoginType.GOOGLE) {
            GoogleLogin.launch(activity, data);
        } else if (provider == LoginType.TWITTER) {
            TwitterLoginPage.launch(activity, data);
        } else if (provider == LoginType.LINE) {
            LineHandler.start(activity, data);
        } else if (provider == LoginType.LINE_GAME) {
            LineGameHandler.start(activity, data);
        } else if (provider == LoginType.STEAM) {
            // The Steam and PSN pages take WebData, so the payload, scene and callback are carried
            // over and the two middle fields are left null.
            SteamLoginPage.launch(activity, new TransmissionData.WebData(data.payload, data.loginType, null, null, data.getCallback()));
        } else if (provider == LoginType.PSN) {
            PsnLoginPage.start3(activity, new TransmissionData.WebData(data.payload, data.loginType, null, null, data.getCallback()));
        } else if (provider == LoginType.NINTENDO) {
            NintendoLoginPage.start(activity, data);
        } else if (provider == LoginType.DMM) {
            DmmLoginHandler.startDmmInterim(activity, data);
        } else if (provider == LoginType.AMAZON) {
            AmazonLoginPage.start(activity, data);
        } else if (provider == LoginType.WECHAT) {
            WechatLoginPage.launchWechatLogin(activity, data);
        } else if (provider == LoginType.INHERIT) {
            // Inherit always runs with LoginScene.INHERIT_LOGIN, whatever login type the incoming
            // data carries.
            InheritLogin.launch(activity, new TransmissionData.WebData(data.payload, LoginScene.INHERIT_LOGIN, null, null, data.getCallback()));
        } else {
            // Reached for UNKNOWN, TOKEN, MORE or a null provider, because none of the ==
            // comparisons above match null.
            return false;
        }
        return true;
    }

    public static void openMpayLogin(Activity activity, TransmissionData.LoginData data) {
        MpayActivity.launchLogin(activity, data);
    }
}
