/*
 * Gives the web classes static logging entry points; logWithArgs logs a banner for the tag, then
 * passes each argument to logObject.
 */
package com.netease.mpay.oversea.web;

// Logging hooks; all output is discarded.
class WebLog {
    public static final void log(String msg) {
    }

    private static void logObject(Object o) {
    }

    public static void logThrowable(Throwable t) {
    }

    public static void logWithArgs(String tag, Object ... objs) {
        log("\n\n\n=========== "+tag+" ===========\n");
        for (Object o : objs) {
            logObject(o);
        }
    }
}
