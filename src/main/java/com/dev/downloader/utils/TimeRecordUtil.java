package com.dev.downloader.utils;

import com.dev.downloader.task.JobBase;

public class TimeRecordUtil {

    /**
     * Milliseconds since the job was queued (fromCreate) or since it started; 0 before it starts.
     */
    public static long getConsumedMilSec(JobBase base, boolean fromCreate) {
        long from = fromCreate ? base.createTime : base.startTime;
        // Example: started at 1000 ms and now at 4500 ms gives 3500.
        return 0 == from ? 0 : System.currentTimeMillis() - from;
    }
}
