package com.netease.ntunisdk;

import android.os.HandlerThread;

/**
 * The plug-ins' shared background thread with a looper, started on first use.
 */
class HandlerThreadUtil {
    private static HandlerThread sWorkerThread;

    static synchronized HandlerThread getWorkerThread() {
        // A thread that quit or died is replaced; the lock keeps two callers from starting two
        // threads.
        if (null == sWorkerThread || !sWorkerThread.isAlive()) {
            sWorkerThread = new HandlerThread("UniSDK worker");
            sWorkerThread.start();
        }
        return sWorkerThread;
    }
}
