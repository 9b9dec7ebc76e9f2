package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Reads a file's response body to where its job keeps it.
 */
public abstract class AbstractResponseIo {

    private static final String TAG = AbstractResponseIo.class.getSimpleName();

    protected final ItemTask ref;
    /**
     * start and transferredBefore mark where this response's rate limit counts from, so bytes of
     * earlier tries don't count against it.
     */
    private final long start = System.currentTimeMillis();
    private final long transferredBefore;

    protected AbstractResponseIo(ItemTask ref) {
        this.ref = ref;
        this.transferredBefore = ref.bytesTransfer;
    }

    public static AbstractResponseIo create(ItemTask item) {
        if (MultiRangeState.Parent == item.multiRangeState) {
            return new ClientMergeResponseIo(item);
        }
        return new PlainResponseIo(item);
    }

    /**
     * False when the body could not be had in full; the file's finishState then tells why.
     */
    public abstract boolean onResponse(Call call, Response response) throws IOException;

    /**
     * Reports progress, then holds the reading back to the client's netlimit (bytes a second).
     */
    protected void onProgress() {
        ref.group.progress(false);
        int netlimit = GlobalOptions.getNetLimit(ref.downFile.base.client);
        if (netlimit > 0) {
            // Time the bytes should have taken minus the time gone. Example: netlimit 100000,
            // 500000 bytes read, 3000 ms gone: 5000 - 3000 = 2000 ms of sleep. Behind the limit,
            // due is negative and no sleep happens.
            long due = (ref.bytesTransfer - transferredBefore) * 1000 / netlimit - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(due, 0));
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * No throttle here; now is passed on, and true asks for a report at once.
     */
    protected void onProgress(boolean now) {
        ref.group.progress(now);
    }

    protected void handleException(Exception e, ItemTask item, Response response) {
        LogUtil.w(TAG, item.downFile.url + ": " + e);
        // A read failure after the job was cancelled is reported as Cancel, not NetworkError.
        item.finishState = ref.didCancel() ? ErrorState.Cancel : ErrorState.NetworkError;
        Untitles.closeResponse(response);
    }
}
