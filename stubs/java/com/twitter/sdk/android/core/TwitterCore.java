// Stand-in for the Twitter SDK (Twitter Kit): the started SDK, with the session of the local account.
package com.twitter.sdk.android.core;

public class TwitterCore {
    static TwitterCore instance;

    private final TwitterAuthConfig authConfig;
    private final SessionManager sessionManager;

    TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
        sessionManager = new SessionManager("twitter:" + authConfig.getConsumerKey());
    }

    /** Throws before Twitter.initialize. */
    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Twitter.initialize must run first");
        }
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
