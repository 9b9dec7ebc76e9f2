// Stand-in for the LINE SDK: the answer of an API call; its data is null when no account is signed in.
package com.linecorp.linesdk;

public class LineApiResponse<R> {
    private final R responseData;

    public LineApiResponse(R responseData) {
        this.responseData = responseData;
    }

    public R getResponseData() {
        // Null data is returned here, where the LINE SDK throws NoSuchElementException.
        return responseData;
    }
}
