// Stand-in for the Twitter SDK (Twitter Kit): the app's consumer key and secret.
package com.twitter.sdk.android.core;

/** The stand-in signs nothing, so it keeps only the key. */
public class TwitterAuthConfig {
    private final String consumerKey;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerKey() {
        return consumerKey;
    }
}
