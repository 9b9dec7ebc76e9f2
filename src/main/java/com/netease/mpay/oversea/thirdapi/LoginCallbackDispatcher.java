/*
 * Delivers login results to a LoginCallback on the main thread and logs each one under the "QA"
 * tag. If the caller is already on the main thread, the callback runs inline before the method
 * returns. Otherwise it is posted to the main looper and runs later. A null callback is allowed,
 * and then only the log line is written.
 */
package com.netease.mpay.oversea.thirdapi;

import android.os.Handler;
import android.os.Looper;

import com.netease.mpay.oversea.util.Logger;

public class LoginCallbackDispatcher {

    public static void dispatchFailure(final LoginFailure failure, final LoginCallback callback) {
        // Logs before the null check, so results with no listener still show up in the log.
        Logger.logTagged("QA", "Api login Failed. code =" + (failure != null ? failure.kind : "unknown"));

        if(null == callback) {
            return;
        }
        if(Looper.myLooper() == Looper.getMainLooper()) {
            callback.onFailure(failure);
        } else {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(failure);
                }
            });
        }
    }

    private static void postToMainThread(Runnable r) {
        // Creates a new Handler for each post. It is bound to the main looper, so it works from
        // any thread, including ones with no looper.
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void dispatchSuccess(final String accountId, final String token, final LoginCallback callback) {
        Logger.logTagged("QA", "Api login Success. uid=" + accountId);
        if(null == callback) {
            return;
        }

        if(Looper.myLooper() == Looper.getMainLooper()) {
            callback.onSuccess(accountId, token);
        } else {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(accountId, token);
                }
            });
        }
    }
}
