/*
 * Builds URL strings with query parameters instead of sending requests. Each nested class fixes an
 * endpoint, checks its required inputs in a static requestUrl and extends getParams. buildUrl
 * merges the base and extra parameters from BaseRequest, encodes them with QueryString and
 * attaches them to getUrl. LoginCodeRequest replaces the fixed path with a per-channel URL taken
 * from session state.
 */
package com.netease.mpay.oversea.data.request.account;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.core.http.QueryString;
import com.netease.mpay.oversea.http.RequestParam;
import com.netease.mpay.oversea.core.request.BaseRequest;
import com.netease.mpay.oversea.core.request.BaseResult;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;

public class UrlRequest extends BaseRequest<BaseResult> {
    private Context context;
    private String extraParam;
    private String deviceId;
    private String userId;

    public UrlRequest(Context context, String extraParam, String deviceId, String userId, String url) {
        super(0, url);
        this.context = context;
        this.deviceId = deviceId;
        this.extraParam = extraParam;
        this.userId = userId;
    }

    /**
     * device_id and user_id are each added only when non-empty; subclasses append to the list
     * returned here.
     */
    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = new ArrayList<>();
        if (!TextUtils.isEmpty(deviceId)) {
            params.add(new RequestParam("device_id", deviceId));
        }
        if (!TextUtils.isEmpty(userId)) {
            params.add(new RequestParam("user_id", userId));
        }

        return params;
    }

    public String buildUrl() {
        // If either list is null the extra parameters are not merged, and only the base list is
        // encoded.
        ArrayList<AuthItem> p = getExtraParams(context, extraParam);
        ArrayList<AuthItem> bp = getBaseParams(context);
        if (bp != null && p != null) {
            bp.addAll(p);
        }

        String p_str = QueryString.build(bp);
        String url = getUrl();
        // With no query the URL is returned as it is, even if it is null; a query with an empty
        // URL yields null.
        if (TextUtils.isEmpty(p_str)) {
            return url;
        } else if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            // Uses & when the URL already has a query, so "/a?x=1" with "y=2" becomes
            // "/a?x=1&y=2", while "/api/help/review" with "y=2" becomes "/api/help/review?y=2".
            return new StringBuilder(url).append(url.contains("?") ? "&" : "?").append(p_str).toString();
        }
    }

    public static class MigrateCodeRequest extends UrlRequest {
        public MigrateCodeRequest(Context context, String extraParam, String deviceId, String userId) {
            super(context, extraParam, deviceId, userId, "/user_center/migrate_code/generate");
        }

        /**
         * Performs no input checks, unlike the other builders, so empty device or user ids are
         * simply left out by getParams.
         */
        public static String requestUrl(Context context, String extraParam, String deviceId, String userId) {
            MigrateCodeRequest req = new MigrateCodeRequest(context, extraParam, deviceId, userId);
            String url = req.buildUrl();
            return url;
        }
    }

    public static class ReviewRequest extends UrlRequest {
        public ReviewRequest(Context context, String extraParam) {
            super(context, extraParam, null, null, "/api/help/review");
        }

        public static String requestUrl(Context context, String extraParam) {
            // Without extra parameters it skips buildUrl and returns the absolute host plus path
            // with no query string.
            if (TextUtils.isEmpty(extraParam)) {
                return SdkManager.getSettings().host + "/api/help/review";
            }
            ReviewRequest req = new ReviewRequest(context, extraParam);
            String url = req.buildUrl();
            return url;
        }
    }

    public static class ClientHelpRequest extends UrlRequest {
        /**
         * Default value, always overwritten by the constructor.
         */
        private int errorCode = -1000;

        public ClientHelpRequest(Context context, String extraParam, String deviceId, String userId, int errorCode) {
            super(context, extraParam, deviceId, userId, "/api/help/client");
            this.errorCode = errorCode;
        }

        public static String requestUrl(Context context, String extraParam, String deviceId, String userId, int errorCode) {
            // Both extraParam and deviceId are required; if either is empty the method returns
            // null.
            if (TextUtils.isEmpty(extraParam) || TextUtils.isEmpty(deviceId)) {
                return null;
            }

            ClientHelpRequest req = new ClientHelpRequest(context, extraParam, deviceId, userId, errorCode);
            String url = req.buildUrl();
            return url;
        }

        @Override
        protected ArrayList<AuthItem> getParams(Context context) {
            ArrayList<AuthItem> params = super.getParams(context);
            // error_code is always sent, appended after device_id and user_id.
            params.add(new RequestParam("error_code", "" + errorCode));
            return params;
        }
    }

    public static class LoginCodeRequest extends UrlRequest {
        String url;
        LoginScene scene;
        String bindUserToken;
        String bindUserId;
        String originUserId;
        String loginCode;

        private LoginCodeRequest(Context context, String extraParam, String deviceId, String originUserId,
                                 String bindUserId, String bindUserToken,
                                 LoginScene scene, String url, String loginCode) {
            // The base URL and user id are passed as null. The real URL lives in the url field,
            // which getUrl returns, and the origin user goes out as origin_user_id instead of
            // user_id.
            super(context, extraParam, deviceId, null, null);
            this.url = url;
            this.scene = scene;
            this.bindUserToken = bindUserToken;
            this.bindUserId = bindUserId;
            this.originUserId = originUserId;
            this.loginCode = loginCode;
        }

        public static String requestUrl(Context context, String extraParam, String deviceId, String originUserId,
                                        String bindUserId, String bindUserToken, LoginScene scene, LoginType codeType) {
            // Convenience overload that sends no login_code.
            return requestUrl(context, extraParam, deviceId, originUserId, bindUserId, bindUserToken, scene, codeType, null);
        }

        public static String requestUrl(Context context, String extraParam, String deviceId, String originUserId,
                                        String bindUserId, String bindUserToken, LoginScene scene, LoginType codeType, String loginCode) {

            // The URL is the session state's channel value for codeType. A null codeType or an
            // empty value makes the method return null, as does an empty extraParam or deviceId.
            String url = codeType == null ? null : SdkManager.getSessionState().getChannelValue(codeType);
            if (TextUtils.isEmpty(extraParam) || TextUtils.isEmpty(deviceId)) {
                return null;
            }

            if (TextUtils.isEmpty(url)) {
                return null;
            }
            LoginCodeRequest req = new LoginCodeRequest(context, extraParam, deviceId, originUserId,
                    bindUserId, bindUserToken, scene, url, loginCode);
            String _url = req.buildUrl();

            return _url;
        }

        @Override
        protected ArrayList<AuthItem> getParams(Context context) {
            ArrayList<AuthItem> params = super.getParams(context);
            // scene must be non-null here, since its value is read without a check; an empty value
            // just skips the scene parameter.
            if (!TextUtils.isEmpty(scene.value)) {
                params.add(new RequestParam("scene", scene.value));
            }

            // The bind id and token are sent only as a pair, the same rule as in
            // BindAccountRequest.
            if (!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)) {
                params.add(new RequestParam("bind_user_id", bindUserId));
                params.add(new RequestParam("bind_user_token", bindUserToken));
            }

            if (!TextUtils.isEmpty(originUserId)) {
                params.add(new RequestParam("origin_user_id", originUserId));
            }
            if (!TextUtils.isEmpty(loginCode)) {
                params.add(new RequestParam("login_code", loginCode));
            }

            return params;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }
}
