// Stand-in for the DMM OLG ID SDK: login to the local account of the DMM app id, and the OLG id of that account.
package com.dmm.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dmm.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity;
import com.dmm.android.sdk.olgid.error.DmmOlgIdInitializeException;
import com.netease.hyxd.standin.LocalAccounts;
import com.netease.hyxd.standin.SignInActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The login screen answers through the activity result with request code 975914; while an account
 * is signed in, the internal session is published and the OLG id is given.
 */
public class DmmOlgId {
    private static final int REQUEST_LOGIN = 975914;
    private static final int ERROR_REQUIRE_LOGIN = 401;
    private static final DmmOlgId INSTANCE = new DmmOlgId();

    private String app;

    public static void initializeSDK(Context context, String appId, String consumerKey, String consumerSecret,
                                     String clientId, String clientSecret, Object unused1, Object unused2, Object unused3)
            throws DmmOlgIdInitializeException {
        for (String value : new String[]{appId, consumerKey, consumerSecret, clientId, clientSecret}) {
            if (TextUtils.isEmpty(value)) {
                throw new DmmOlgIdInitializeException("app id, consumer key and secret, client id and secret are required");
            }
        }
        INSTANCE.app = "dmm:" + appId;
    }

    public static DmmOlgId getInstance() {
        return INSTANCE;
    }

    /** Opens the login screen (true: the answer comes through the activity result); false before initializeSDK. */
    public boolean login(Activity activity) {
        if (app == null) {
            return false;
        }
        activity.startActivityForResult(SignInActivity.intent(app).setClass(activity, DmmOlgIdAuthFragmentActivity.class), REQUEST_LOGIN);
        return true;
    }

    public void logout() {
        LocalAccounts.signOut(app);
    }

    public void publishInternalSession(DmmOlgIdAccessTokenCallback callback) {
        if (LocalAccounts.token(app) == null) {
            callback.onFailure(this, DmmOlgIdAccessTokenCallback.Kind.INTERNAL_SESSION, DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
        } else {
            callback.onSuccess(this, DmmOlgIdAccessTokenCallback.Kind.INTERNAL_SESSION);
        }
    }

    /** The answer's body names the OLG id (the account id), the client id and the session token. */
    public void getOlgId(DmmGetOlgIdCallback callback, String clientId) {
        String token = LocalAccounts.token(app);
        if (token == null) {
            callback.onFailure(this, DmmGetOlgIdProgress.GET_OLG_ID,
                    new DmmOlgIdResult(null, DmmOlgIdResult.ErrorKind.RequireLogin, ERROR_REQUIRE_LOGIN));
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("olg_id", LocalAccounts.accountId(app));
        body.put("client_id", clientId);
        body.put("access_token", token);
        callback.onSuccess(this, new DmmOlgIdResult(new JSONObject(body), null, 0));
    }

    /** The local account needs no profile, so no registration screen opens. */
    public boolean registerProfile(Activity activity) {
        return false;
    }
}
