package com.dev.downloader.task;

import org.json.JSONObject;

/**
 * A job's settings, read from its request.
 */
public class JobBase {

    public final String downloadid;
    public final String client;
    public final boolean appendmode;
    public final boolean rammode;
    public final boolean mergemode;
    public final boolean mergefileblock;
    public final boolean notificationOff;
    public final boolean callbackFinishFilter;
    /**
     * Milliseconds between progress reports; negative turns them off.
     */
    public int callbackInterval;
    public final int callbackFinishInterval;
    public final int callbackFinishCount;
    /**
     * The most bytes one file may hold in RAM mode.
     */
    public final long ramlimit;
    /**
     * startTime stays 0 until the job starts, and TimeRecordUtil reads 0 as not started.
     */
    public final long createTime = System.currentTimeMillis();
    public long startTime = 0;

    public JobBase(JSONObject json) {
        downloadid = json.optString("downloadid", "");
        client = json.optString("client", "default");
        appendmode = json.optBoolean("appendmode");
        rammode = json.optBoolean("rammode");
        mergemode = json.optBoolean("mergemode");
        mergefileblock = json.optBoolean("mergefileblock");
        notificationOff = json.optBoolean("notificationoff");
        callbackFinishFilter = json.optBoolean("callbackfinishfilter");
        callbackInterval = json.optInt("callbackinterval", 0);
        callbackFinishInterval = json.optInt("callbackfinishinterval", 0);
        callbackFinishCount = json.optInt("callbackfinishcount", 0);
        // The default is 64 MiB: 64 << 20 = 67,108,864 bytes.
        ramlimit = json.optLong("ramlimit", 64L << 20);
    }

    /**
     * Finished files are reported in batches when a count or an interval is set.
     */
    public boolean useGroupCallback() {
        // Either threshold alone enables batching. With both 0 or negative, batching is off.
        return callbackFinishCount > 0 || callbackFinishInterval > 0;
    }
}
