// Stand-in for the LINE Game SDK (LGCoreLite): the token and member id a login gives.
package com.linecorp.lgcorelite.model;

public class LGLoginData {
    private final String accessToken;
    private final String mid;

    public LGLoginData(String accessToken, String mid) {
        this.accessToken = accessToken;
        this.mid = mid;
    }

    public String accessToken() {
        return accessToken;
    }

    public String mid() {
        return mid;
    }
}
