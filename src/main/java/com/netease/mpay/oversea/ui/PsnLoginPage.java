/*
 * Login page for the PSN login type, run as a web login. The constructor repacks the login data
 * into web data, keeping the payload, scene and callback and leaving two fields null.
 * getUrlFromData builds the login-code page URL from the current account, the stored device id and
 * the scene. cancelLogin closes the web view and reports error 10001 with a connect message.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login2.SessionTag;
import com.netease.mpay.oversea.data.request.account.UrlRequest;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginType;

public class PsnLoginPage extends WebLoginUi {
    public PsnLoginPage(Activity activity, TransmissionData.LoginData loginData) {
        super(activity, LoginType.PSN, activity.getString(R.string.netease_mpay_oversea__psn), new TransmissionData.WebData(loginData.payload, loginData.loginType, null, null, loginData.getCallback()));
    }

    /**
     * The web data goes into the intent inside a bundle, and the launch goes through the dedicated
     * PSN launcher.
     */
    public static void start3(Activity activity, TransmissionData.WebData webData) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", webData);
        intent.putExtra("data", bundle);
        MpayActivity.launchPsnLogin(activity, intent);
    }

    @Override
    protected String getUrlFromData() {
        String str;
        String str2;
        String str3;
        // The current user id is sent whenever an account exists. The user id and token are also
        // sent as bind credentials, but only in the BIND_USER and API_BIND scenes; with no
        // account, all three are null.
        if (this.currentAccount != null) {
            str = this.currentAccount.userId;
            if (LoginScene.BIND_USER == ((TransmissionData.WebData) this.loginData).loginType || LoginScene.API_BIND == ((TransmissionData.WebData) this.loginData).loginType) {
                str2 = this.currentAccount.userId;
                str3 = this.currentAccount.token;
            } else {
                str3 = null;
                str2 = null;
            }
        } else {
            str = null;
            str2 = null;
            str3 = null;
        }
        // The device record is read from the account store for this payload, and only its id goes
        // into the URL; fetch is used without a null check.
        AccountDetail fetch = new AccountStore(this.activity2, ((TransmissionData.WebData) this.loginData).payload).accountDetailStore().getDeviceInfo();
        Activity activity = this.activity2;
        String str6 = ((TransmissionData.WebData) this.loginData).payload;
        LoginScene str7 = ((TransmissionData.WebData) this.loginData).loginType;
        return UrlRequest.LoginCodeRequest.requestUrl(activity, str6, fetch.id, str, str2, str3, str7, LoginType.PSN);
    }

    @Override
    protected void cancelLogin() {
        // The web view is released before the error is reported.
        releaseWebView();
        // The message prefix is the retry text while a guest login is pending and the connect
        // error text otherwise. Unlike the Nintendo page, no code suffix is added.
        this.stateHandler.onError(10001, new LoginError(new SessionTag.Builder(((TransmissionData.WebData) this.loginData).payload).setPrefixFromResource(this.activity2, this.guestLoginPending ? R.string.netease_mpay_oversea__login_psn_connect_retry : R.string.netease_mpay_oversea__login_psn_connect_err).build().getValue()));
    }
}
