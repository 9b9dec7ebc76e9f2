// Stand-in for the LINE Game SDK (LGCoreLite): the error of a failed login.
package com.linecorp.lgcorelite.model;

public class LGErrorResponse {
    private final int code;

    public LGErrorResponse(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}
