/*
 * Logging entry points. log, logTagged, logError and printObject have empty bodies here, so calls
 * write nothing; logSection only formats a banner before passing it and each object on.
 */
package com.netease.mpay.oversea.util;

public class Logger {
    private static void printObject(Object obj) {
    }

    public static final void log(String message) {
    }

    public static final void logTagged(String tag, String message) {
    }

    public static void logSection(String message, Object... obs) {
        log("\n\n\n=========== " + message + " ===========\n");
        for (Object ob : obs) {
            printObject(ob);
        }
    }

    public static void logError(Throwable th) {
    }
}
