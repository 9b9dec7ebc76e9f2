// Stand-in for the LINE SDK: how a login ended.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    /**
     * Only two codes here; the LINE SDK also has error codes.
     */
    CANCEL
}
