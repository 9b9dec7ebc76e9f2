package com.netease.mpay.oversea.login;

import android.app.Activity;

import com.netease.mpay.oversea.R;

/**
 * An error the mpay server answered with. The server's error codes are chosen here, once.
 */
public class RequestException extends LoginException {
    public static final int ERR_INVALID_PARAMS = 1001;
    public static final int ERR_NO_ACCOUNT = 1301;
    public static final int ERR_DEVICE = 1302;
    public static final int ERR_SESSION_INVALID = 1303;
    public static final int ERR_LOGIN_EXPIRED = 1304;
    public static final int ERR_LOGIN_INVALID = 1305;
    public static final int ERR_GUEST_FALLBACK = 1306;
    /**
     * The user closed a login page; the same code the pages use for a cancel.
     */
    public static final int ERR_USER_CANCEL = 10003;

    public RequestException(LoginError error) {
        super(error);
    }

    public static boolean isNoAccount(int code) {
        return code == ERR_NO_ACCOUNT;
    }

    public static boolean isDeviceError(int code) {
        return code == ERR_DEVICE;
    }

    public static boolean isSessionInvalid(int code) {
        return code == ERR_SESSION_INVALID;
    }

    public static boolean isLoginExpired(int code) {
        return code == ERR_LOGIN_EXPIRED;
    }

    public static boolean isLoginInvalid(int code) {
        return code == ERR_LOGIN_INVALID;
    }

    public static boolean isGuestFallback(int code) {
        return code == ERR_GUEST_FALLBACK;
    }

    /**
     * The stored login can no longer be used, so the user is logged out.
     */
    public static boolean isCancelled(int code) {
        // Only 1304 and 1305 count here; 1303 does not.
        return isLoginExpired(code) || isLoginInvalid(code);
    }

    public static boolean isUserCancelled(int code) {
        return code == ERR_USER_CANCEL;
    }

    /**
     * A web page reports that the token it was given no longer works.
     */
    public static boolean isTokenError(int code) {
        // Adds 1303 to the codes of isCancelled.
        return isSessionInvalid(code) || isCancelled(code);
    }

    /**
     * A web page's error that is handed on as the user's cancel.
     */
    public static boolean isForwardedError(int code) {
        return isUserCancelled(code);
    }

    /**
     * Server codes become the SDK's generic login failure; the SDK's own codes stay.
     */
    public static int toResultCode(int code) {
        // For example, 1301 becomes 10001 and 10003 stays 10003. 10000 itself counts as one of the
        // SDK's own codes.
        return code >= 10000 ? code : 10001;
    }

    public static void raiseMissingAccount(Activity activity) throws RequestException {
        // Always throws and never returns normally.
        throw new RequestException(new LoginError(10001,
                activity.getString(R.string.netease_mpay_oversea__login_fetch_config_network_error)));
    }
}
