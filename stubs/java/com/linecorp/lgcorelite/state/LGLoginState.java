// Stand-in for the LINE Game SDK (LGCoreLite): how a login ended.
package com.linecorp.lgcorelite.state;

public enum LGLoginState {
    SUCCESS,
    CANCEL;

    public int getCode() {
        return ordinal();
    }
}
