// Stand-in for the LINE Game SDK (LGCoreLite): how the SDK's start ended.
package com.linecorp.lgcorelite.state;

public enum LGInitState {
    UNKNOWN,
    SUCCESS,
    FAIL;

    public int getCode() {
        return ordinal();
    }
}
