/*
 * Holds a job's files and drives them. start sends the opening events and hands each file that
 * owns a request to Worker. Files report back through itemDone, progress, retry and networkLost,
 * and taskDone counts them. finishJob then sends the one finish payload and calls the
 * TaskDoneCallback. Once the job is cancelled or finished (state -100), item reports are dropped.
 * The methods that change shared state are synchronized, since items report in from outside.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.adapter.CallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One job: the files of a "download" request (its "tasks"), or an append job that takes files until
 * it is ended. It reports through a CallbackAdapter and tells its unit when it is done.
 */
public class GroupTask {

    public static class ReportInfo {
        public int network_lost = 0;
        public short status = 0;
    }

    public final JobBase base;
    public final TaskId orbitId = new TaskId();
    public final TaskId sessionId = new TaskId();
    /**
     * 0 waiting, 1 running, -100 finished.
     */
    public volatile int state = 0;
    public String error = "";
    public final ReportInfo reportInfo = new ReportInfo();
    /**
     * Copy-on-write lists let a loop go on while appendTask adds files or taskDone removes them.
     */
    public final List<ItemTask> itemTasks = new CopyOnWriteArrayList<>();
    /**
     * In append mode, the files not yet finished; finished ones leave their bytes in callbackBytes
     * and normalizedBytes.
     */
    public final List<ItemTask> appendedItemTasks = new CopyOnWriteArrayList<>();
    public long callbackBytes = 0;
    public long normalizedBytes = 0;
    public long appendedSized = 0;
    public final AtomicInteger failCnt = new AtomicInteger();

    private final DownloadJobCallback callback;
    private CallbackAdapter adapter;
    private TaskDoneCallback taskDoneCallback;
    private volatile boolean cancelled = false;
    /**
     * Counts taskDone calls for a plain job; compared with the file count to tell when the job is
     * over.
     */
    private int doneCnt = 0;
    /**
     * The latest failure state, which becomes the job's end state if any file failed.
     */
    private ErrorState lastError;

    public GroupTask(JSONObject json, DownloadJobCallback callback) {
        this.base = new JobBase(json);
        this.callback = callback;
        itemTasks.addAll(parse(json.optJSONArray("tasks")));
    }

    /**
     * Makes the files of a request. In merge mode the blocks of one url that follow each other
     * without overlap are fetched by one request, that of the first.
     */
    private List<ItemTask> parse(JSONArray tasks) {
        List<ItemTask> items = new ArrayList<>();
        // A missing tasks array gives no files rather than an error; check reports it.
        for (int i = 0; null != tasks && i < tasks.length(); i++) {
            items.add(new ItemTask(this, new DownFile(base, tasks.optJSONObject(i))));
        }
        if (!base.mergemode) {
            return items;
        }
        List<ItemTask> blocks = new ArrayList<>();
        for (ItemTask item : items) {
            if (item.downFile.ranged) {
                blocks.add(item);
            }
        }
        // Sorting by url, then by offset, puts the mergeable blocks of one url next to each other.
        Collections.sort(blocks, new Comparator<ItemTask>() {
            @Override
            public int compare(ItemTask a, ItemTask b) {
                int byUrl = a.downFile.url.compareTo(b.downFile.url);
                return 0 != byUrl ? byUrl : Long.compare(a.downFile.first, b.downFile.first);
            }
        });
        ItemTask parent = null;
        long end = 0;
        for (ItemTask block : blocks) {
            DownFile file = block.downFile;
            // A block joins the current parent when it has the same url and starts at or after the
            // end of the previous block, so gaps are allowed. For example, with blocks at 0 (size
            // 100) and 150 (size 50) of one url, the second becomes a Child and the parent's range
            // becomes 0-199.
            if (null != parent && parent.downFile.url.equals(file.url) && file.first >= end) {
                parent.multiRangeState = MultiRangeState.Parent;
                parent.multiChildTasks.add(block);
                block.multiRangeState = MultiRangeState.Child;
                // Children write into the parent's whole file, so the merged response lands in one
                // place.
                file.wholefilepath = parent.downFile.wholefilepath;
                file.tmpwholefilepath = parent.downFile.tmpwholefilepath;
                parent.multiRange = parent.downFile.first + "-" + (file.first + file.size() - 1);
            } else {
                parent = block;
            }
            end = file.first + file.size();
        }
        return items;
    }

    /**
     * Ready when the request can run; appended tells that only the files are checked.
     */
    public ErrorState check(boolean appended) {
        error = "";
        // With appended set, the id and empty-tasks rules are skipped and only files are checked.
        if (!appended && TextUtils.isEmpty(base.downloadid)) {
            error = "downloadid missing";
        } else if (!appended && !base.appendmode && itemTasks.isEmpty()) {
            error = "tasks missing";
        }
        // Stops at the first problem, so error names just one. For an appended request, itemTasks
        // already holds the new files along with the old ones.
        for (ItemTask item : itemTasks) {
            DownFile file = item.downFile;
            if (!TextUtils.isEmpty(error)) {
                break;
            } else if (null == HttpUrl.parse(file.url)) {
                error = "bad url: " + file.url;
            } else if (!base.rammode && TextUtils.isEmpty(file.filepath)) {
                error = "filepath missing: " + file.url;
            } else if (file.ranged && file.size() <= 0) {
                error = "size missing for a block of " + file.url;
            }
        }
        return TextUtils.isEmpty(error) ? ErrorState.Ready : ErrorState.ParamError;
    }

    public void checkFail(String error) {
        checkFail(error, ErrorState.IdenticalDownloadId);
    }

    public void checkFail(String error, ErrorState state) {
        this.error = error;
        // Uses a fresh adapter, so this works before start has made one.
        new CallbackAdapter(this, callback).cbFinish(null, state);
    }

    public void setTaskDoneCallback(TaskDoneCallback taskDoneCallback) {
        this.taskDoneCallback = taskDoneCallback;
    }

    public synchronized void start() {
        // The report methods below use adapter, so start must run before any item reports.
        adapter = new CallbackAdapter(this, callback);
        base.startTime = System.currentTimeMillis();
        state = 1;
        adapter.onJobStart();
        adapter.onLocalCheck();
        adapter.onRequestStart();
        submit(itemTasks);
    }

    private void submit(List<ItemTask> items) {
        long need = 0;
        for (ItemTask item : items) {
            // RAM mode adds nothing, since its files stay in memory.
            need += base.rammode ? 0 : item.bytesTotal;
        }
        File folder = ContextRef.getInstance(null).get().getExternalFilesDir(null);
        if (null != folder && need > folder.getUsableSpace()) {
            adapter.onSpaceNotEnough();
        }
        if (base.appendmode) {
            appendedItemTasks.addAll(items);
            for (ItemTask item : items) {
                appendedSized += item.bytesTotal;
            }
        }
        for (ItemTask item : items) {
            // Children are skipped, because their parent's request fetches them.
            if (MultiRangeState.Child != item.multiRangeState) {
                Worker.execute(item);
            }
        }
    }

    synchronized void itemDone(ItemTask item, ErrorState state) {
        item.finishState = state;
        item.state = ErrorState.Success == state ? ItemTask.STATE_SUCCESS : ItemTask.STATE_FAILED;
        // The item's state is still recorded after a cancel or finish, but no report goes out.
        if (cancelled || -100 == this.state) {
            return;
        }
        if (ErrorState.Success == state) {
            adapter.onFinish(item);
        } else {
            adapter.onError(item, state);
        }
    }

    public synchronized void progress(boolean now) {
        if (!cancelled && -100 != state) {
            if (now) {
                adapter.cbProgress();
            } else {
                adapter.onProgress();
            }
        }
    }

    synchronized void retry(short times) {
        if (!cancelled && -100 != state) {
            adapter.onDownloadRetry(times);
        }
    }

    synchronized void networkLost() {
        if (!cancelled && -100 != state) {
            adapter.onNetworkLost();
        }
    }

    /**
     * Called after each file's report. A plain job ends after its last file; an append job goes on,
     * keeping only the bytes of the files that are over.
     */
    public synchronized void taskDone(ErrorState state) {
        // Every report other than success counts as a failure and becomes the candidate end state.
        if (ErrorState.Success != state) {
            failCnt.incrementAndGet();
            lastError = state;
        }
        if (base.appendmode) {
            // An append job never ends here. Each file no longer waiting leaves the list, and its
            // bytes move into the totals. A file whose checkSuc is false adds 95% of bytesRead, so
            // 1000 bytes read adds 950. normalizedBytes counts only successful files.
            for (ItemTask item : appendedItemTasks) {
                if (ItemTask.STATE_WAITING != item.state) {
                    appendedItemTasks.remove(item);
                    callbackBytes += item.checkSuc ? item.bytesRead : item.bytesRead * 95 / 100;
                    normalizedBytes += ItemTask.STATE_SUCCESS == item.state ? item.bytesRead : 0;
                }
            }
        } else if (++doneCnt >= itemTasks.size()) {
            // Reached on the report that brings doneCnt up to the file count, for example the
            // third of three files.
            finishJob(0 == failCnt.get() ? ErrorState.JobSucDone : lastError);
        }
    }

    private void finishJob(ErrorState state) {
        // Guards against a second finish, since cancel and the last file's report can both reach
        // this point.
        if (-100 == this.state) {
            return;
        }
        this.state = -100;
        adapter.cbFinish(null, state);
        if (null != taskDoneCallback) {
            taskDoneCallback.onDone();
        }
    }

    public synchronized void cancel() {
        // Set first, so the item reports that cancelling causes are dropped by itemDone and the
        // other report methods.
        cancelled = true;
        for (ItemTask item : itemTasks) {
            item.cancel();
        }
        finishJob(ErrorState.Cancel);
    }

    public boolean didCancel() {
        return cancelled;
    }

    /**
     * Reports the network loss when the network changed to none.
     */
    public void networkSwitch() {
        // Only a change that leaves no connection is reported.
        if (!ConnectivityUtil.isConnected()) {
            networkLost();
        }
    }

    /**
     * Going to or coming from the background, the caller gets the job's progress at once.
     */
    public void appSwitch() {
        progress(true);
    }

    public synchronized void appendTask(JSONObject json) {
        List<ItemTask> items = parse(json.optJSONArray("tasks"));
        // Files are added before check, so check(true) sees them. On failure they are removed
        // again and a ParamError payload is sent, with the job's state left as it was.
        itemTasks.addAll(items);
        if (ErrorState.Ready != check(true) || items.isEmpty()) {
            error = items.isEmpty() ? "tasks missing" : error;
            itemTasks.removeAll(items);
            adapter.cbFinish(null, ErrorState.ParamError);
            return;
        }
        submit(items);
    }

    /**
     * Cancels the appended files not yet finished; each reports Cancel and the job goes on.
     */
    public void appendCancel() {
        // Unlike cancel, this does not mark the job cancelled or finished, so each item's Cancel
        // report still goes out.
        for (ItemTask item : appendedItemTasks) {
            item.cancel();
        }
    }
}
