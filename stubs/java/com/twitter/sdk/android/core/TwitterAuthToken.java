// Stand-in for the Twitter SDK (Twitter Kit): the OAuth token of a session.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    final String token;

    TwitterAuthToken(String token) {
        this.token = token;
    }
}
