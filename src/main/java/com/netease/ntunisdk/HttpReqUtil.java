package com.netease.ntunisdk;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON to the location service.
 */
class HttpReqUtil {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client serves all calls and shares its connection pool; it allows 10 s to connect and 10
     * s to read.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * POSTs json to url, with the token in the X-LBS-TOKEN header when there is one, and returns the
     * answer's body. An answer other than 2xx throws.
     */
    static String doHttpReq(String url, String token, String json) throws IOException {
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(json, JSON));
        // A null token sends no header at all, not an empty one.
        if (null != token) {
            request.header("X-LBS-TOKEN", token);
        }
        // Closing the response frees its connection, on the error path too.
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " from " + url);
            }
            return response.body().string();
        }
    }
}
