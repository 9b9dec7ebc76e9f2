/*
 * Turns the state events of one group download into JSON objects for a DownloadJobCallback.
 * Progress reports are throttled and carry the size, byte count, speed and elapsed time. A
 * finished item is reported on its own, queued in FinishedTaskMerger for a batched report, or
 * handed to TiesTaskMerger for a multi-range report, depending on the group's flags. An event with
 * no item becomes a job-level report. Both mergers call back into cbFinish, getCallbackBytes and
 * newTaskJson, so every outgoing object uses the same keys. The total size is cached in
 * calculatedSize and summed again until every item reports a positive total.
 */
package com.dev.downloader.adapter;

import android.text.TextUtils;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.plugin.NotificationProgress;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.Untitles;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackAdapter implements StateCallback {

    private static final String TAG = CallbackAdapter.class.getSimpleName();

    private FinishedTaskMerger finishedTaskMerger;
    private TiesTaskMerger tiesTaskMerger;

    /**
     * Lower bound for the progress throttle: a smaller configured callbackInterval is raised to
     * this value.
     */
    private static final long DEFAULT_PROGRESS_INTERVAL = 500;
    private static final long DEFAULT_NL_INTERVAL = 5 * 1000;
    /**
     * Static, so the five-second network-lost throttle is shared by every adapter instance, not
     * kept per task.
     */
    private static long preNlTime = 0;

    private long prePgTime = 0;
    /**
     * Largest elapsed time seen so far, in milliseconds. Math.max keeps it from going backwards,
     * so speed and cost never use a smaller time.
     */
    private long tms = 0;
    /**
     * Stays true while any item has a zero or negative bytesTotal, which makes toCalculateSize sum
     * the totals again on the next call.
     */
    private boolean shouldCalculatedSize;
    private long calculatedSize = 0;

    private final NotificationProgress npPlugin;

    private final boolean shouldDoNotification;
    private final boolean callbackFinishFilter;
    private final long progressInterval;
    public final int callbackFinishCount;
    public final int callbackFinishInterval;
    private final boolean useGroupCallback;
    /**
     * One-shot flags: the retry and space-not-enough events reach the callback at most once per
     * adapter.
     */
    private boolean didRetryCallback = false;
    private boolean didSneCallback = false;

    public DownloadJobCallback callback;
    public GroupTask task;

    /**
     * The same object is reused for every progress report, and append overwrites its keys each
     * time, so the receiver always gets this one instance.
     */
    private final JSONObject pgObject;
    /**
     * Highest progress reported so far outside append mode; it keeps the reported progress from
     * ever decreasing.
     */
    private double preProgress = 0;

    public CallbackAdapter(GroupTask task, DownloadJobCallback cb) {
        shouldCalculatedSize = true;

        this.callback = cb;
        this.task = task;

        pgObject = new JSONObject();

        // Example: a callbackInterval of 200 gives 500, and 2000 stays 2000.
        progressInterval = Math.max(task.base.callbackInterval, DEFAULT_PROGRESS_INTERVAL);

        // Only a positive configured interval is written back. A negative value, which disables
        // progress in onProgress, and zero are left as they are.
        if (task.base.callbackInterval > 0) {
            if (progressInterval != task.base.callbackInterval) {
                task.base.callbackInterval = (int) progressInterval;
            }
        }

        this.callbackFinishFilter = task.base.callbackFinishFilter;
        this.callbackFinishInterval = task.base.callbackFinishInterval;
        this.callbackFinishCount = task.base.callbackFinishCount;

        this.useGroupCallback = task.base.useGroupCallback();

        if (useGroupCallback) {
            finishedTaskMerger = new FinishedTaskMerger(this);
        }

        // The tiesTaskMerger branches in cbFinish need mergefileblock, or rammode together with
        // mergemode, so the merger exists whenever those branches run.
        if (task.base.mergefileblock || (task.base.rammode && task.base.mergemode)) {
            tiesTaskMerger = new TiesTaskMerger(this);
        }

        npPlugin = new NotificationProgress(task.orbitId.value(), progressInterval);

        shouldDoNotification = npPlugin.ready() && !task.base.notificationOff;
    }

    @Override
    public void onProgress() {
        // A negative callbackInterval turns progress reporting off entirely.
        if (task.base.callbackInterval < 0) return;

        long tmp = System.currentTimeMillis();
        // The first call only records the time and reports nothing. The first report comes once
        // more than progressInterval has passed.
        if (0 == prePgTime) {
            prePgTime = tmp;
        }

        if (tmp - prePgTime > progressInterval) {
            cbProgress();
            prePgTime = tmp;
        }
    }

    @Override
    public void onFinish(ItemTask taskItem) {
        // Gives a last throttled progress report a chance to go out before the result. It is still
        // throttled, so it may send nothing.
        onProgress();
        cbFinish(taskItem, ErrorState.Success);

        task.taskDone(ErrorState.Success);
    }

    @Override
    public void onError(ItemTask taskItem, ErrorState state) {
        onProgress();
        cbFinish(taskItem, state);
        task.taskDone(state);
    }

    @Override
    public void onJobStart() {
        if (null != callback) {
            cbFinish(null, ErrorState.JobStart);
        }
    }

    @Override
    public void onLocalCheck() {
        if (null != callback) {
            cbFinish(null, ErrorState.LocalCheck);
        }
    }

    @Override
    public void onRequestStart() {
        if (null != callback) {
            cbFinish(null, ErrorState.JobRequestStart);
        }
    }

    @Override
    public void onNetworkLost() {
        if (null != callback) {
            long tmp = System.currentTimeMillis();

            // preNlTime starts at 0, so the first network-lost event always passes the throttle.
            if (tmp - preNlTime > DEFAULT_NL_INTERVAL) {
                cbFinish(null, ErrorState.NetworkLost);
                preNlTime = tmp;
            }
        }

        // Set even when there is no callback and even when the event is throttled.
        task.reportInfo.network_lost = 1;
    }

    @Override
    public void onSpaceNotEnough() {
        if (null != callback && !didSneCallback) {
            cbFinish(null, ErrorState.SpaceNotEnoughForJob);

            didSneCallback = true;
        }
    }

    @Override
    public void onDownloadRetry(short retryTimes) {
        if (null != callback && !didRetryCallback) {
            cbFinish(null, ErrorState.DownloadRetry);

            didRetryCallback = true;
        }
    }

    /**
     * Sums bytesRead over the items, using the appended list in append mode. Items with bytesTotal
     * 0 are skipped. An unverified item (checkSuc false) counts at 95 percent, so the total stays
     * below the full size until the check passes. Example: 1000 bytes read and not yet checked
     * count as 950. The group's own callbackBytes is then added.
     */
    public long getCallbackBytes() {
        long copyComplete = 0L;
        List<ItemTask> gcpItems = task.base.appendmode ? task.appendedItemTasks : task.itemTasks;
        for (ItemTask item : gcpItems) {
            if (0 == item.bytesTotal) continue;
            long multiplier = 95;

            copyComplete += item.checkSuc ? item.bytesRead : (item.bytesRead * multiplier / 100);
        }

        return copyComplete + task.callbackBytes;
    }

    /**
     * Counts bytesRead in full, but only for items whose state is 0, then adds
     * task.normalizedBytes. The job-success report uses this figure.
     */
    public long getNormalizedBytes() {
        long copyComplete = 0L;
        List<ItemTask> gcpItems = task.base.appendmode ? task.appendedItemTasks : task.itemTasks;
        for (ItemTask item : gcpItems) {
            if (0 == item.state) {
                copyComplete += item.bytesRead;
            }
        }

        return copyComplete + task.normalizedBytes;
    }

    /**
     * In append mode the size is always taken from task.appendedSized. Otherwise the positive
     * totals are summed. Example: totals 100, 0 and 300 give 400, and the flag stays true, so the
     * next call sums again. A null or empty list leaves the previous values unchanged.
     */
    private void toCalculateSize() {
        if (task.base.appendmode) {
            calculatedSize = task.appendedSized;
        } else {
            if (0 == calculatedSize || shouldCalculatedSize) {
                if (null != task.itemTasks && task.itemTasks.size() > 0) {
                    boolean tmp = false;
                    long tmpSize = 0;
                    for (ItemTask itemTask : task.itemTasks) {
                        if (0 >= itemTask.bytesTotal) {
                            tmp = true;
                        } else {
                            tmpSize += itemTask.bytesTotal;
                        }
                    }
                    shouldCalculatedSize = tmp;
                    calculatedSize = tmpSize;
                }
            }
        }
    }

    /**
     * Returns 0 unless both bytes and size are positive. Otherwise the ratio goes through
     * Untitles.get4; for example 950 bytes of 4000 is a ratio of 0.2375. Outside append mode the
     * result is raised to the highest value returned so far.
     */
    private double getProgress(long callbackBytes) {
        double progress = 0;

        if (0 < callbackBytes && 0 < calculatedSize) {
            progress = Untitles.get4((double) callbackBytes / (double) calculatedSize);
            if (!task.base.appendmode) {
                progress = Math.max(preProgress, progress);
                preProgress = progress;
            }
        }

        return progress;
    }

    public void cbProgress() {
        if (null != callback) {
            toCalculateSize();

            long callbackBytes = getCallbackBytes();

            tms = Math.max(tms, TimeRecordUtil.getConsumedMilSec(task.base, false));

            long speed = 0;
            double progress = getProgress(callbackBytes);

            // Bytes per second. Example: 950000 bytes over 2000 ms gives 475000. The tms check
            // avoids dividing by zero before any time has been recorded.
            if (0 < callbackBytes && 0 != tms) {
                speed = callbackBytes * 1000 / tms;
            }

            append(pgObject,
                    "downloadid", task.base.downloadid,
                    "orbitid", task.orbitId.value(),
                    "progress", progress,
                    "size", calculatedSize,
                    "bytes", callbackBytes,
                    "speed", speed,
                    "cost", Untitles.get2(tms / 1000F));

            LogUtil.i(TAG, "onProgress - " + pgObject);
            callback.onProgress(pgObject);

            if (shouldDoNotification) {
                npPlugin.update(callbackBytes, calculatedSize);
            }
        }
    }

    /**
     * Reports merged results at job level, with the per-item entries in "tasks". Keys the caller
     * has already set on obj, such as filebytes or filesize, survive unless they are in this list.
     * filesize is not in the list, so a preset value is kept, and -1 is used only when none was
     * set.
     */
    public void cbFinish(JSONObject obj, JSONArray genealogy, short jobState, long copyComplete, boolean bSuc, int ct, int cf) {
        append(obj,
                "downloadid", task.base.downloadid,
                "orbitid", task.orbitId.value(),
                "code", (int) jobState,
                "size", calculatedSize,
                "bytes", copyComplete,
                "via", "",
                "finished", bSuc,
                "type", "task",
                "filename", "",
                "filepath", "",
                "error", "",
                "count", ct,
                "failed", cf,
                "tasks", genealogy);

        if (!obj.has("filesize")) {
            append(obj, "filesize", -1);
        }

        // An exception thrown by the receiver is swallowed here, so the merger that called this
        // carries on.
        try {
            LogUtil.i(TAG, "onFinish - " + obj);
            callback.onFinish(obj);
        } catch (Exception e) {
        }
    }

    public void cbFinish(JSONArray genealogy, short jobState, long copyComplete, boolean bSuc, int ct, int cf) {
        JSONObject obj = new JSONObject();
        cbFinish(obj, genealogy, jobState, copyComplete, bSuc, ct, cf);
    }

    /**
     * Main dispatcher. A non-null item is an item result. A null item is a job-level event such as
     * start, network lost or job done.
     */
    public void cbFinish(ItemTask taskItem, ErrorState state) {
        if (null != callback) {
            toCalculateSize();

            if (null != taskItem) {
                boolean bSuc = ErrorState.Success == state;
                // With the finish filter on, successful items are not reported at all; failed
                // items still are.
                if (bSuc && callbackFinishFilter) {
                    return;
                }

                long callbackBytes = getCallbackBytes();

                boolean rammode = taskItem.downFile.base.rammode;
                boolean mergemode = taskItem.downFile.base.mergefileblock;

                // In RAM mode with mergemode, a single-range item is reported at once through
                // concludeRam, and a multi-range item goes to TiesTaskMerger when mergefileblock
                // is set. Otherwise it falls through to the per-item report. useGroupCallback is
                // never checked in RAM mode.
                if (rammode) {
                    if (taskItem.downFile.base.mergemode) {
                        if (MultiRangeState.None == taskItem.multiRangeState) {
                            FinishedTaskMerger.concludeRam(this, taskItem, callbackBytes);
                            return;
                        } else if (mergemode) {
                            tiesTaskMerger.processRam(taskItem);
                            return;
                        }
                    }
                } else {
                    // On disk, a multi-range item with mergefileblock goes to TiesTaskMerger, then
                    // group batching is tried, and the per-item report comes last.
                    if (MultiRangeState.None != taskItem.multiRangeState) {
                        if (mergemode) {
                            tiesTaskMerger.processFile(taskItem);
                            return;
                        }
                    }

                    if (useGroupCallback) {
                        finishedTaskMerger.append(taskItem);
                        return;
                    }
                }

                JSONObject obj = new JSONObject();
                String error = "";
                long filesize = -1;
                // The error text is the state's description, or the enum name when the description
                // is empty. A file length is read only on success.
                if (ErrorState.Success != state) {
                    error = TextUtils.isEmpty(state.desc) ? state.name() : state.desc;
                } else {
                    filesize = taskItem.downFile.fmFileLength();
                }

                // Falls back to downFile.size() when no length was found, provided that size is
                // not negative.
                if (filesize < 0) {
                    if (taskItem.downFile.size() >= 0) {
                        filesize = taskItem.downFile.size();
                    }
                }

                append(obj,
                        "downloadid", task.base.downloadid,
                        "orbitid", task.orbitId.value(),
                        "code", (int) state.code,
                        "size", calculatedSize,
                        "bytes", callbackBytes,
                        "filesize", filesize,
                        "filename", taskItem.downFile.filepath,
                        "filepath", taskItem.downFile.filepathOrigin,
                        "via", taskItem.via.value,
                        "finished", bSuc,
                        "type", "task",
                        "error", error,
                        "count", -1,
                        "failed", -1);

                try {
                    // The downloaded bytes go into the object, and filesize is recomputed from
                    // their length. The item's own reference is then cleared, so only the callback
                    // object holds the data.
                    if (rammode) {
                        obj.putOpt("filebytes", taskItem.bytes);
                        filesize = null != taskItem.bytes ? taskItem.bytes.length : taskItem.downFile.size();
                        obj.putOpt("filesize", filesize <= 0 ? -1 : filesize);
                        taskItem.bytes = null;
                        LogUtil.i(TAG, "onFinish - " + obj);
                        callback.onFinish(obj);
                    } else {
                        LogUtil.i(TAG, "onFinish - " + obj);
                        callback.onFinish(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Queued item results are flushed before any job-level event, so the receiver sees
                // them first.
                if (null != finishedTaskMerger) {
                    finishedTaskMerger.conclude();
                }

                JSONObject obj = new JSONObject();
                // Only a state whose fn matches JobSucDone, ignoring case, carries real size, byte
                // and count figures. Every other job event sends -1 for them.
                if (ErrorState.JobSucDone.fn.equalsIgnoreCase(state.fn)) {
                    long normalizedBytes = getNormalizedBytes();

                    append(obj,
                            "size", calculatedSize,
                            "bytes", normalizedBytes,
                            "count", task.itemTasks.size(),
                            "failed", task.failCnt.get());

                    if (shouldDoNotification) {
                        npPlugin.finish(state == ErrorState.JobSucDone);
                    }
                } else {
                    append(obj,
                            "size", -1L,
                            "bytes", -1L,
                            "count", -1,
                            "failed", -1);
                }

                // "finished" is true only when the state is JobSucDone itself. A task-level error
                // message takes precedence over the state's description.
                append(obj,
                        "downloadid", task.base.downloadid,
                        "orbitid", task.orbitId.value(),
                        "code", (int) state.code,
                        "filesize", -1L,
                        "filename", state.fn,
                        "filepath", state.fn,
                        "finished", ErrorState.JobSucDone == state,
                        "type", "job",
                        "error", TextUtils.isEmpty(task.error) ? state.desc : task.error
                );

                // The job status is recorded before the callback runs, so it is stored even if the
                // receiver throws.
                task.reportInfo.status = state.code;

                try {
                    LogUtil.i(TAG, "onFinish - " + obj);
                    callback.onFinish(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one per-item entry for the mergers' "tasks" array. filesize comes from fmFileLength
     * on success, falling back to downFile.size() when that is not positive. The offset is 0 here,
     * and TiesTaskMerger overwrites it. If an exception occurs, the object is returned partly
     * filled.
     */
    public JSONObject newTaskJson(ItemTask taskItem) {
        JSONObject obj = new JSONObject();

        try {
            boolean bSuc = false;
            String error = "";
            long filesize = -1;

            ErrorState state = taskItem.finishState;

            if (ErrorState.Success != state) {
                error = TextUtils.isEmpty(state.desc) ? state.name() : state.desc;
            } else {
                bSuc = true;
                filesize = taskItem.downFile.fmFileLength();
            }

            if (filesize <= 0) {
                if (taskItem.downFile.size() > 0) {
                    filesize = taskItem.downFile.size();
                }
            }

            int offset = 0;
            append(obj,
                    "code", (int) state.code,
                    "filename", taskItem.downFile.filepath,
                    "filepath", taskItem.downFile.filepathOrigin,
                    "filesize", filesize,
                    "offset", offset,
                    "via", taskItem.via.value,
                    "finished", bSuc,
                    "error", error
            );
        } catch (Exception e) {
        }

        return obj;
    }

    /**
     * Pairs are read as key then value, and an odd trailing key is ignored. Example: three
     * arguments give lm 2, so only i = 0 runs. Any exception silently skips the remaining pairs.
     */
    private void append(JSONObject obj, Object... pairs) {
        try {
            int lm = pairs.length - 1;
            for (int i = 0; i < lm; i += 2) {
                obj.put(String.valueOf(pairs[i]), pairs[i + 1]);
            }
        } catch (Exception e) {
        }
    }
}
