// Stand-in for the Twitter SDK (Twitter Kit): the session of the local account signed in to the consumer key.
package com.twitter.sdk.android.core;

import com.netease.hyxd.standin.LocalAccounts;

public class SessionManager {
    private final String app;

    SessionManager(String app) {
        this.app = app;
    }

    public String getApp() {
        return app;
    }

    public TwitterSession getActiveSession() {
        String token = LocalAccounts.token(app);
        return token == null ? null : new TwitterSession(new TwitterAuthToken(token), Long.parseLong(LocalAccounts.accountId(app)));
    }

    public void clearActiveSession() {
        LocalAccounts.signOut(app);
    }
}
