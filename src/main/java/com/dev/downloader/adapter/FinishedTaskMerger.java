/*
 * Collects finished items of a group and reports them together as one job-level callback whose
 * "tasks" array holds an entry per item. A flush happens when the queue reaches
 * callbackFinishCount or when callbackFinishInterval has passed since the last flush. In append
 * mode, one delayed conclude is also requested from Worker so that a partial batch is eventually
 * sent. concludeRam reports a single in-memory item straight away, without queueing.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinishedTaskMerger {

    private final List<ItemTask> list = new LinkedList<>();

    /**
     * Time of the last flush, or of the first append; it is 0 until the first append.
     */
    private long pre = 0;

    private final CallbackAdapter adapter;

    private final boolean appendMode;

    /**
     * Makes sure only one Worker conclude is pending at a time; conclude resets it.
     */
    private boolean timeRun = false;

    public FinishedTaskMerger(CallbackAdapter adapter) {
        this.adapter = adapter;
        this.appendMode = adapter.task.base.appendmode;
    }

    public void append(ItemTask item) {
        if (0 ==pre) {
            pre = System.currentTimeMillis();
        }

        synchronized (this) {
            list.add(item);
        }

        int size = list.size();
        long tmp = System.currentTimeMillis();

        // Example: with a count of 10, the tenth queued item triggers a flush; with an interval of
        // 2000, an item arriving 2500 ms after pre triggers one. A zero or negative setting
        // disables that test.
        if ((adapter.callbackFinishCount > 0 && size >= adapter.callbackFinishCount) || (adapter.callbackFinishInterval > 0 && tmp - pre >= adapter.callbackFinishInterval)) {
            conclude();
        } else {
            if (!timeRun && appendMode) {
                timeRun = true;

                Worker.getWorkerInstance().onConclude(this);
            }
        }
    }

    public long getCallbackFinishInterval() {
        return this.adapter.callbackFinishInterval;
    }

    public void conclude() {
        timeRun = false;
        pre = System.currentTimeMillis();

        synchronized (this){
            if(list.size() > 0) {
                long copyComplete = adapter.getCallbackBytes();

                boolean bSuc = true;
                int failCnt = 0;
                short jobstate = ErrorState.Success.code;
                JSONArray ja = new JSONArray();
                for (ItemTask taskItem : list) {
                    // The batch succeeds only if every item succeeded. The reported state is the
                    // code of the last failed item in the list.
                    if (ErrorState.Success != taskItem.finishState) {
                        bSuc = false;
                        failCnt++;
                        jobstate = taskItem.finishState.code;
                    }
                    ja.put(adapter.newTaskJson(taskItem));
                }

                adapter.cbFinish(ja, jobstate, copyComplete, bSuc, ja.length(), failCnt);
                list.clear();
            }
        }
    }

    public static void concludeRam(CallbackAdapter adapter, ItemTask task, long copyComplete) {
        JSONArray ja = new JSONArray();
        ja.put(adapter.newTaskJson(task));

        boolean bSuc = task.finishState == ErrorState.Success;
        int failCnt = bSuc ? 0 : 1;

        JSONObject retObj = new JSONObject();
        try {
            retObj.putOpt("filebytes", task.bytes);
            retObj.putOpt("filesize", null != task.bytes ? task.bytes.length : -1);
        } catch (Exception e) {
        }
        // Cleared after being put into retObj, so only the callback object holds the downloaded
        // bytes.
        task.bytes = null;

        adapter.cbFinish(retObj, ja, task.finishState.code, copyComplete, bSuc, ja.length(), failCnt);
    }
}
