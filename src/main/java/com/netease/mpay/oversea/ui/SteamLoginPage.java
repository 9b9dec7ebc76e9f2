/*
 * Web-based Steam login page built on WebLoginUi; it supplies the login URL and the error raised
 * when the web login is cancelled. getUrlFromData always sends the device id from AccountStore and
 * the scene, and adds the current account's values only in bind scenes. cancelLogin releases the
 * web view and reports error 10001 through stateHandler, using a retry message when a guest login
 * is pending.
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

public class SteamLoginPage extends WebLoginUi {
    public SteamLoginPage(Activity activity, TransmissionData.LoginData loginData) {
        // Keeps the caller's payload, scene and callback, with no channel value or extra in the
        // WebData.
        super(activity, LoginType.STEAM, activity.getString(R.string.netease_mpay_oversea__steam),
                new TransmissionData.WebData(loginData.payload, loginData.loginType,
                        null, null, loginData.getCallback()));
    }

    public static void launch(Activity activity, TransmissionData.WebData data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        // Uses the same nested Bundle layout as the other pages, but opens through the dedicated
        // Steam launcher.
        MpayActivity.launchSteamLogin(activity, intent);
    }

    @Override
    protected String getUrlFromData() {
        // All three stay null when there is no current account, so the URL then carries no user
        // values.
        String userId = null;
        String refreshToken = null;
        String bindToken = null;
        if (null != currentAccount) {
            userId = currentAccount.userId;
            // User id aside, the token values are added only for the BIND_USER and API_BIND
            // scenes.
            if (LoginScene.BIND_USER == ((TransmissionData.WebData) loginData).loginType
                    || LoginScene.API_BIND == ((TransmissionData.WebData) loginData).loginType) {
                refreshToken = currentAccount.userId;
                bindToken = currentAccount.token;
            }
        }
        AccountDetail account = new AccountStore(activity, ((TransmissionData.WebData) loginData).payload)
                .accountDetailStore().getDeviceInfo();
        return UrlRequest.LoginCodeRequest.requestUrl(activity, ((TransmissionData.WebData) loginData).payload, account.id, userId, refreshToken,
                bindToken, ((TransmissionData.WebData) loginData).loginType, LoginType.STEAM);
    }

    @Override
    protected void cancelLogin() {
        // The web view is released before the error is reported.
        releaseWebView();

        int msgid = R.string.netease_mpay_oversea__login_steam_connect_err;
        if (guestLoginPending) {
            msgid = R.string.netease_mpay_oversea__login_steam_connect_retry;
        }
        // The message is built from the payload's session tag prefixed with the chosen string
        // resource.
        LoginError error = new LoginError(new SessionTag.Builder(((TransmissionData.WebData) loginData).payload)
                .setPrefixFromResource(activity, msgid).build().getValue());
        stateHandler.onError(10001, error);
    }
}
