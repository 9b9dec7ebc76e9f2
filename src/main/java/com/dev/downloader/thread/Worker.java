/*
 * Two lazily created Handler singletons each run on their own HandlerThread, and a static
 * three-thread pool runs the downloads. Messages to either handler go through handleMessage: a
 * delayed message with what 1 concludes a finish merger, and anything else goes to the callback
 * registered on that handler. changeMode resizes the pool at run time.
 */
package com.dev.downloader.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dev.downloader.adapter.FinishedTaskMerger;
import com.dev.downloader.model.GlobalOptions;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The client worker serialises the commands (-201 to -215, handled by the callback registered on
 * it); the worker flushes batched finishes (what 1). Downloads run on a pool whose size follows the
 * mode.
 */
public class Worker extends Handler {

    private static Worker client;
    private static Worker worker;
    /**
     * The queue is unbounded, so extra tasks wait instead of adding threads beyond the maximum.
     */
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private Handler.Callback callback;

    private Worker(Looper looper) {
        super(looper);
    }

    private static Worker create(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // getLooper waits until the started thread has prepared its looper.
        return new Worker(thread.getLooper());
    }

    public static synchronized Worker getClientInstance() {
        if (null == client) {
            client = create("orbit-client");
        }
        return client;
    }

    public static synchronized Worker getWorkerInstance() {
        if (null == worker) {
            worker = create("orbit-worker");
        }
        return worker;
    }

    /**
     * A handler with no callback drops every message except the merger flush.
     */
    public static void registerCallback(Worker target, Handler.Callback callback) {
        target.callback = callback;
    }

    /**
     * How many files download at once: low 1, default 3, high 5, extreme 8.
     */
    public static synchronized void changeMode(GlobalOptions.Mode mode) {
        int n = GlobalOptions.Mode.Low == mode ? 1 : GlobalOptions.Mode.High == mode ? 5 : GlobalOptions.Mode.Extreme == mode ? 8 : 3;
        // Raising: max before core; lowering: core before max. This keeps core never above max,
        // which ThreadPoolExecutor rejects, e.g. 3→5 and 5→1.
        if (n > POOL.getMaximumPoolSize()) {
            POOL.setMaximumPoolSize(n);
            POOL.setCorePoolSize(n);
        } else {
            POOL.setCorePoolSize(n);
            POOL.setMaximumPoolSize(n);
        }
    }

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }

    public void onConclude(FinishedTaskMerger merger) {
        // The merger's interval is the delay in ms; handleMessage concludes it on this handler's
        // thread.
        sendMessageDelayed(obtainMessage(1, merger), merger.getCallbackFinishInterval());
    }

    @Override
    public void handleMessage(Message msg) {
        if (1 == msg.what && msg.obj instanceof FinishedTaskMerger) {
            ((FinishedTaskMerger) msg.obj).conclude();
        } else if (null != callback) {
            callback.handleMessage(msg);
        }
    }
}
