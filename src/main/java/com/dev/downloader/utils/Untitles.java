/*
 * Small shared helpers: rounding to fixed decimals, null-tolerant comparison, and closing that
 * swallows any exception.
 */
package com.dev.downloader.utils;

import okhttp3.Response;
import okio.BufferedSink;

public class Untitles {

    public static double get4(double value) {
        // 0.123456 → 1234.56 → 1235 → 0.1235.
        return Math.round(value * 10000) / 10000.0;
    }

    public static double get2(float value) {
        return Math.round(value * 100) / 100.0;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls compare equal; null against text is unequal.
        return null == a ? null == b : a.equalsIgnoreCase(b);
    }

    public static void closeResponse(Response response) {
        try {
            if (null != response) {
                response.close();
            }
        } catch (Exception ignored) {
        }
    }

    public static void closeSink(BufferedSink sink) {
        try {
            sink.close();
        } catch (Exception ignored) {
        }
    }
}
