/*
 * Static entry point for HTTP calls. request passes every argument unchanged to a requester built
 * fresh by createRequester, which returns a UrlConnectionRequester. The caller gets back a
 * Response holding the status, headers and body, or a RequestException that carries a numeric
 * error code.
 */
package com.netease.mpay.oversea.http;

import java.util.ArrayList;
import java.util.HashMap;

public class HttpClient {

    public static final class Response {
        public int statusCode;
        public HashMap<String, String> headers;
        public byte[] body;
    }

    public static final class RequestException extends Exception {
        private int errorCode;
        private String message;

        public RequestException(int errorCode, String message) {
            // The superclass message holds only the code, for example "Error Code: 3"; the text
            // passed in is kept in the private field.
            super("Error Code: " + errorCode);
            this.errorCode = errorCode;
            this.message = message;
        }

        public int getErrorCode() {
            return this.errorCode;
        }
    }

    public static Response request(int requestMethod, String url, HashMap<String, String> httpHeaders,
                                   ArrayList<AuthItem> authItems,
                                   ArrayList<AuthItem> miscItems,
                                   int connectTimeout,
                                   int readTimeout) throws
            RequestException {
        HttpRequester requester = createRequester();
        return requester.request(requestMethod, url, httpHeaders, authItems, miscItems, connectTimeout, readTimeout);
    }

    private static HttpRequester createRequester() {
        return new UrlConnectionRequester();
    }
}
