// Stand-in for the LINE SDK: the API of the local account signed in to the channel.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.netease.hyxd.standin.LocalAccounts;

public class LineApiClient {
    private final String app;

    LineApiClient(String app) {
        this.app = app;
    }

    public LineApiResponse<LineProfile> getProfile() {
        return new LineApiResponse<>(LocalAccounts.token(app) == null ? null : new LineProfile(LocalAccounts.accountId(app)));
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        String token = LocalAccounts.token(app);
        return new LineApiResponse<>(token == null ? null : new LineAccessToken(token));
    }
}
