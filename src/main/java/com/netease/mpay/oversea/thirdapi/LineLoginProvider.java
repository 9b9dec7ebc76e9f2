/*
 * Logs in through the LINE login SDK. A cached access token read through a LineApiClient can
 * answer directly; otherwise the SDK's login activity is started with request code 91, and its
 * result is read by an ActivityDelegate installed on the login UI. An empty token, a non-SUCCESS
 * response or any exception becomes LOGIN_FAILED.
 */
package com.netease.mpay.oversea.thirdapi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.ui.ActivityDelegate;
import com.netease.mpay.oversea.ui.WindowLoginUi;
import com.netease.mpay.oversea.util.Logger;

import javax.annotation.Nullable;

public class LineLoginProvider implements LoginProvider {

    @Override
    public void logout2() {
        //do nothing
    }

    /**
     * A null callback is accepted and passed on to the dispatcher.
     */
    private void notifyLoginFailed(@Nullable LoginCallback callback) {
        LoginCallbackDispatcher.dispatchFailure(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED), callback);
    }

    /**
     * Success needs only a non-empty token; uid may be null, for example when no profile could be
     * read.
     */
    private void notifyTokenResult(String uid, String accessToken, LoginCallback callback){
        if (!TextUtils.isEmpty(accessToken)){
            LoginCallbackDispatcher.dispatchSuccess(uid, accessToken, callback);
        } else {
            notifyLoginFailed(callback);
        }
    }

    /**
     * Reads the profile's user id, using null when the profile or its data is missing, and the
     * current access token. Any exception, such as a missing token response, ends in failure.
     */
    public void loginWithCachedToken(Activity activity, @Nullable final LoginCallback callback){
        LineApiClient lineApiClient = new LineApiClientBuilder(activity.getApplicationContext(),SdkAvailability.getLineChannelId(activity))
                .build();
        try{
            if (lineApiClient != null){
                notifyTokenResult(lineApiClient.getProfile() == null? null: lineApiClient.getProfile().getResponseData() == null? null:lineApiClient.getProfile().getResponseData().getUserId(), lineApiClient.getCurrentAccessToken().getResponseData().getAccessToken(), callback);
                return;
            }
        } catch (Exception e){
            //ignore
        }

        notifyLoginFailed(callback);
    }

    /**
     * loginUi must be non-null whenever the cached path is skipped or throws, because its delegate
     * receives the login activity's result.
     */
    @Override
    public void login2(Activity activity, WindowLoginUi loginUi, boolean fastLogin, final LoginCallback callback) {

        // Fast login tries the cached token first; on an empty token it reports failure and
        // returns without starting the interactive login below.
        if (fastLogin){
            LineApiClient lineApiClient = new LineApiClientBuilder(activity.getApplicationContext(),SdkAvailability.getLineChannelId(activity))
                    .build();
            // An exception here, such as a missing token response, is swallowed and falls through
            // to the interactive login below.
            try{
                String uid = lineApiClient.getProfile() == null? null: lineApiClient.getProfile().getResponseData() == null? null:lineApiClient.getProfile().getResponseData().getUserId();
                String accessToken = lineApiClient.getCurrentAccessToken().getResponseData().getAccessToken();
                if (!TextUtils.isEmpty(accessToken)){
                    Logger.logTagged("QA", "uid=" + uid);
                    if(callback != null) {
                        // Unlike the other success paths, the callback is called directly rather
                        // than through LoginCallbackDispatcher.
                        callback.onSuccess(uid, accessToken);
                    }
                    return;
                } else{
                    notifyLoginFailed(callback);
                    return;
                }
            } catch (Exception e){
            }
        }

        loginUi.setDelegate(new ActivityDelegate() {
            @Override
            public void onCreate() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // 91 matches the request code passed to startActivityForResult below; results for
                // other codes are ignored.
                if (requestCode == 91) {
                    LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);

                    switch (result.getResponseCode()) {

                        case SUCCESS:
                            try{
                                // A missing credential or token throws and is reported as a
                                // failure; the profile user id is optional.
                                String accessToken = result.getLineCredential().getAccessToken().getAccessToken();
                                String uid = result != null && result.getLineProfile() != null? result.getLineProfile().getUserId():null;
                                notifyTokenResult(uid, accessToken, callback);
                            } catch (Exception e){
                                notifyLoginFailed(callback);
                            }
                            break;
                        default:
                            notifyLoginFailed(callback);
                    }
                }
            }

            @Override
            public void onDestroy() {
            }
        });


        try {
            // If the login intent cannot be built or started, the callback fails at once, though
            // the delegate stays installed.
            activity.startActivityForResult(
                    LineLoginApi.getLoginIntent(activity, SdkAvailability.getLineChannelId(activity)),
                    91);
        } catch (Exception e) {
            notifyLoginFailed(callback);
        }
    }
}
