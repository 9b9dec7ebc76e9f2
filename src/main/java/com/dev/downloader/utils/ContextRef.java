package com.dev.downloader.utils;

import android.content.Context;

/**
 * Holds the application context for the parts of the library that have none at hand.
 */
public class ContextRef {

    private static final ContextRef INSTANCE = new ContextRef();

    private Context context;

    public static ContextRef getInstance(Context context) {
        if (null != context) {
            // Only the application context is kept, so no activity is held. A null argument keeps
            // the context stored earlier.
            INSTANCE.context = context.getApplicationContext();
        }
        return INSTANCE;
    }

    public Context get() {
        // This is null until getInstance has been given a context.
        return context;
    }
}
