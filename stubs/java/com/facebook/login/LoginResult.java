// Stand-in for the Facebook SDK: the outcome of a login, the new access token.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Gives no getAccessToken() here, unlike the Facebook SDK's LoginResult.
 */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
