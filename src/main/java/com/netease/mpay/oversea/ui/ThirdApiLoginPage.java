/*
 * Runs a Facebook or Twitter login with no UI of its own and hands the outcome to the
 * SyncApiAuthCallback carried in the login data. start packs the data and the numeric channel type
 * into an intent and launches through MpayActivity with type 31. onCreate reads both back, creates
 * the provider for the type and starts its login2. Each path reports success, 204 or 205 to the
 * callback when one is present, then finishes the page.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.thirdapi.FacebookAuthProvider;
import com.netease.mpay.oversea.thirdapi.LoginCallback;
import com.netease.mpay.oversea.thirdapi.LoginFailure;
import com.netease.mpay.oversea.thirdapi.LoginProvider;
import com.netease.mpay.oversea.thirdapi.TwitterLoginApi;

public class ThirdApiLoginPage extends WindowLoginUi {
    private TransmissionData.ApiLoginData loginData;
    private LoginProvider apiChannel;
    private SyncApiAuthCallback callback;
    private int channelType;

    public ThirdApiLoginPage(Activity activity) {
        super(activity);
    }

    public static LoginProvider createApiChannel(int channelType) {
        // 0 is the value onCreate gets when the extra is missing. It and any type other than
        // Facebook or Twitter produce null, which onCreate reports as failure 205.
        if (channelType == 0) return null;
        if (channelType == LoginType.FACEBOOK.getValue()) {
            return new FacebookAuthProvider();
        } else if (channelType == LoginType.TWITTER.getValue()) {
            return new TwitterLoginApi();
        }
        return null;
    }

    public static void start(Activity activity, int channelType, TransmissionData.ApiLoginData loginData) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", loginData);
        intent.putExtra("data", bundle);
        // onCreate reads the channel type back under this key and the data under "data" inside the
        // "data" bundle.
        intent.putExtra("channel_type", channelType);
        MpayActivity.launchWithType(activity, 31, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = activity.getIntent();
        // Any failure while unpacking is only logged. If it happens before channelType is read,
        // the type stays 0, leading to the unsupported-channel path with no callback.
        try {
            loginData = intent.getBundleExtra("data").getParcelable("data");
            channelType = intent.getIntExtra("channel_type", 0);
            callback = loginData.getCallback();
        } catch (Exception e) {
            Logger.logError(e);
        }

        apiChannel = createApiChannel(channelType);
        if (apiChannel == null) {
            if (callback != null) {
                // 205 means no provider exists for this channel type; the page closes without
                // starting a login.
                callback.onFailure(205);
            }
            helper.finish();
            return;
        }

        // Success forwards the provider's user id and token unchanged. Failure throws away the
        // LoginFailure details and reports 204. Each outcome finishes the page, so one login
        // attempt happens per launch.
        apiChannel.login2(activity, this, false, new LoginCallback() {
            @Override
            public void onSuccess(String userId, String accessToken) {
                if (callback != null) {
                    callback.onSuccess(userId, accessToken);
                }
                helper.finish();
            }

            @Override
            public void onFailure(LoginFailure failure) {
                if (callback != null) {
                    callback.onFailure(204);
                }
                helper.finish();
            }
        });
    }
}
