// Stand-in for the LINE Game SDK (LGCoreLite): the status of a social-graph call.
package com.linecorp.lgcorelite.enums;

public enum LGCoreLiteError {
    NONE,
    EXPIRED_ACCESS_TOKEN,
    NOT_EXIST_ACCESS_TOKEN;

    public int getCode() {
        return ordinal();
    }
}
