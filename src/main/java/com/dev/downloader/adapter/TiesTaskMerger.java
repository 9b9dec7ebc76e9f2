/*
 * Reports a multi-range download, a parent item plus its child ranges, as one finish callback.
 * Each part gets an entry with its offset in the whole file, and the sum of the part sizes becomes
 * the top-level filesize. Only a call for the Parent produces a report. processFile points every
 * entry's filename at the whole-file path, and processRam attaches the parent's bytes.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.task.ItemTask;

import org.json.JSONArray;
import org.json.JSONObject;

class TiesTaskMerger {

    private final CallbackAdapter adapter;

    TiesTaskMerger(CallbackAdapter adapter) {
        this.adapter = adapter;
    }

    void processFile(ItemTask task) {
        // Calls for children return here. Children are reported only through the parent's
        // multiChildTasks.
        if (MultiRangeState.Parent != task.multiRangeState) return;

        // Any exception inside this block skips the callback entirely.
        try {
            long copyComplete = adapter.getCallbackBytes();

            boolean bSuc = true;
            int failCnt = 0;
            short jobstate = ErrorState.Success.code;

            JSONArray ja = new JSONArray();

            if (ErrorState.Success != task.finishState) {
                bSuc = false;
                failCnt++;
                jobstate = task.finishState.code;
            }

            // Parts are laid out end to end. Example: a parent of 1000 bytes with children of 500
            // and 200 gives offsets 0, 1000 and 1500, and a filesize of 1700. Sizes are cast to
            // int.
            int startoffset = 0;
            int filesize = (int) task.downFile.size();

            JSONObject retObj = newTaskJson(task, startoffset, filesize);
            // Overwrites the part's own path, so every entry names the whole file.
            retObj.putOpt("filename", task.downFile.wholefilepath);
            ja.put(retObj);

            startoffset += filesize;

            for (ItemTask itemTask : task.multiChildTasks) {
                if (ErrorState.Success != itemTask.finishState) {
                    bSuc = false;
                    failCnt++;
                    jobstate = itemTask.finishState.code;
                }

                filesize = (int) itemTask.downFile.size();
                retObj = newTaskJson(itemTask, startoffset, filesize);
                retObj.putOpt("filename", task.downFile.wholefilepath);
                ja.put(retObj);

                startoffset += filesize;
            }

            retObj = new JSONObject();
            retObj.putOpt("filesize", startoffset);

            adapter.cbFinish(retObj, ja, jobstate, copyComplete, bSuc, ja.length(), failCnt);
        } catch (Exception e) {
        }
    }

    void processRam(ItemTask task) {
        if (MultiRangeState.Parent != task.multiRangeState) return;

        JSONObject retObj = new JSONObject();
        try {
            long copyComplete = adapter.getCallbackBytes();

            boolean bSuc = true;
            int failCnt = 0;
            short jobstate = ErrorState.Success.code;

            JSONArray ja = new JSONArray();

            if (ErrorState.Success != task.finishState) {
                bSuc = false;
                failCnt++;
                jobstate = task.finishState.code;
            }

            int startoffset = 0;
            int filesize = (int) task.downFile.size();
            ja.put(newTaskJson(task, startoffset, filesize));

            startoffset += filesize;
            for (ItemTask itemTask : task.multiChildTasks) {
                if (ErrorState.Success != itemTask.finishState) {
                    bSuc = false;
                    failCnt++;
                    jobstate = itemTask.finishState.code;
                }

                filesize = (int) itemTask.downFile.size();
                ja.put(newTaskJson(itemTask, startoffset, filesize));

                startoffset += filesize;
            }

            // filesize is the sum of the part sizes, not the length of the byte array.
            retObj.putOpt("filebytes", task.bytes);
            retObj.putOpt("filesize", startoffset);

            task.bytes = null;
            adapter.cbFinish(retObj, ja, jobstate, copyComplete, bSuc, ja.length(), failCnt);
        } catch (Exception e) {
        }
    }

    /**
     * Adds this part's offset and size to the adapter's entry, replacing its offset of 0 and its
     * own filesize.
     */
    private JSONObject newTaskJson(ItemTask taskItem, int offset, int csize) {
        JSONObject obj = adapter.newTaskJson(taskItem);

        try {
            obj.putOpt("offset", offset);
            obj.putOpt("filesize", csize);
        } catch (Exception e) {
        }

        return obj;
    }
}
