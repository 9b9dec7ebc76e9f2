// Stand-in for the Twitter SDK (Twitter Kit): OAuth Echo headers that name the app's consumer key and the session's token.
package com.twitter.sdk.android.core;

import java.util.HashMap;
import java.util.Map;

/** A plain stand-in: the headers are not signed, as no Twitter server checks them. */
public class OAuthSigning {
    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Service-Provider", "https://api.twitter.com/1.1/account/verify_credentials.json");
        // Twitter Kit's header also carries oauth_nonce, oauth_timestamp and oauth_signature.
        headers.put("X-Verify-Credentials-Authorization", "OAuth oauth_consumer_key=\"" + authConfig.getConsumerKey()
                + "\", oauth_token=\"" + authToken.token + "\"");
        return headers;
    }
}
