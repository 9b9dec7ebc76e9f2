/*
 * Counts started activities across the whole app and posts -205 to the client handler only when
 * that count moves between 0 and 1. The same message is sent in both directions, so its handler
 * must tell the two apart itself.
 */
package com.dev.downloader.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.dev.downloader.thread.Worker;

/**
 * Tells the client worker (-205) when the app goes to the background or comes back.
 */
public class LifeCycleUtil {

    public static void registerLifeCycle(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Example: A starts (1, sent), B starts (2), A stops (1), B stops (0, sent).
            private int started = 0;

            @Override
            public void onActivityStarted(Activity activity) {
                if (1 == ++started) {
                    Message.obtain(Worker.getClientInstance(), -205).sendToTarget();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (0 == --started) {
                    Message.obtain(Worker.getClientInstance(), -205).sendToTarget();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
