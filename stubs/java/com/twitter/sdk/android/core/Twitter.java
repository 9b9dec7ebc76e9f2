// Stand-in for the Twitter SDK (Twitter Kit): its start with the app's consumer key and secret.
package com.twitter.sdk.android.core;

public final class Twitter {
    private Twitter() {
    }

    public static void initialize(TwitterConfig config) {
        TwitterCore.instance = new TwitterCore(config.authConfig);
    }
}
