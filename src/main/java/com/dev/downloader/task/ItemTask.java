/*
 * Runs one download on the worker pool. run first checks whether a finished copy is already on
 * disk. Otherwise it requests the URL, with a Range header when there is a block, and repeats the
 * request after a network failure. finish then reports this task and each merged child to the
 * group, parent first. The volatile cancelled flag and the stored call let cancel stop a try that
 * is already running.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.constant.Version;
import com.dev.downloader.io.AbstractDownFileIo;
import com.dev.downloader.io.AbstractResponseIo;
import com.dev.downloader.io.OrbitClient;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.Untitles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one file, or a merged block request with the blocks that follow its own, then checks
 * them and hands the result to its job.
 */
public class ItemTask implements Runnable {

    /**
     * Codes for the public state field; a new task starts as waiting.
     */
    public static final int STATE_FAILED = -1;
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_WAITING = 1;

    /**
     * Where the bytes came from; value is the label's text.
     */
    public enum Via {
        None(""), Local("local"), Network("network"), Cache("cache");

        public final String value;

        Via(String value) {
            this.value = value;
        }
    }

    /**
     * Counts the tries since data last came in.
     */
    public static class Retry {
        /**
         * Counts retries since the last reset: shouldRetry raises it before each retry and stops
         * once it reaches the policy's maxRetry.
         */
        short times = 0;

        public void reset() {
            times = 0;
        }
    }

    public final GroupTask group;
    public final DownFile downFile;
    public long bytesTotal;
    public long bytesRead = 0;
    public long bytesTransfer = 0;
    public boolean checkSuc = false;
    public int state = STATE_WAITING;
    public MultiRangeState multiRangeState = MultiRangeState.None;
    /**
     * The bytes a block request asks for, "first-last".
     */
    public String multiRange;
    /**
     * Blocks served by this task's response; each is processed from the same response after this
     * task, and reported after it.
     */
    public final List<ItemTask> multiChildTasks = new ArrayList<>();
    public byte[] bytes;
    public ErrorState finishState;
    public Via via = Via.None;
    public final Retry retry = new Retry();
    /**
     * Volatile so that run, request and shouldRetry see a cancel made from another thread, and
     * cancel sees the latest call.
     */
    private volatile boolean cancelled = false;
    private volatile Call call;

    ItemTask(GroupTask group, DownFile downFile) {
        this.group = group;
        this.downFile = downFile;
        // A negative size counts as 0 bytes.
        this.bytesTotal = Math.max(downFile.size(), 0);
        if (downFile.ranged) {
            // The end is inclusive, as the Range header needs: first 100 and size 50 give
            // "100-149".
            multiRange = downFile.first + "-" + (downFile.first + downFile.size() - 1);
        }
    }

    public boolean didCancel() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
        // Read once into a local, because request may replace call between the null check and
        // cancel.
        Call running = call;
        if (null != running) {
            running.cancel();
        }
    }

    @Override
    public void run() {
        // Cancelled before starting: reported as Cancel without touching the disk or the network.
        if (cancelled) {
            group.itemDone(this, ErrorState.Cancel);
            return;
        }
        ErrorState state;
        try {
            if (isLocalDone()) {
                via = Via.Local;
                // The length comes from the file on disk.
                bytesRead = bytesTotal = downFile.fmFileLength();
                checkSuc = true;
                state = ErrorState.Success;
            } else {
                state = request();
                // Only a NetworkError can lead to another try; each try resets the read counts.
                while (shouldRetry(state)) {
                    state = request();
                }
            }
        } catch (Exception e) {
            // Any exception is recorded on the group and reported as ParamError; this includes I/O
            // from hashing or from the response handlers.
            group.error = e.toString();
            state = ErrorState.ParamError;
        }
        // A success that finishes as the task is cancelled stays a success; any other result after
        // a cancel becomes Cancel.
        if (cancelled && ErrorState.Success != state) {
            state = ErrorState.Cancel;
        }
        finish(state);
    }

    /**
     * A whole file already on disk with the declared hash needs no download.
     */
    private boolean isLocalDone() throws IOException {
        // RAM mode, a block, a declared hash equal to "NotMD5" or a negative file length all force
        // a download.
        if (downFile.base.rammode || downFile.ranged || downFile.isHashEquals("NotMD5") || downFile.fmFileLength() < 0) {
            return false;
        }
        return downFile.isHashEquals(AbstractDownFileIo.fileHash(downFile.chf, downFile.filepath));
    }

    private ErrorState request() throws IOException {
        // Cleared before each try, so a retry neither adds to the previous counts nor keeps a
        // result from a failed try.
        finishState = null;
        bytesRead = 0;
        for (ItemTask child : multiChildTasks) {
            child.finishState = null;
            child.bytesRead = 0;
        }
        downFile.onDlStart();
        Request.Builder builder = new Request.Builder().url(downFile.url).header("User-Agent", Version.UA);
        if (null != multiRange) {
            builder.header("Range", "bytes=" + multiRange);
        }
        // Stored before the check: a cancel made after this line cancels the call, and one made
        // before it is caught just below.
        call = OrbitClient.get(downFile.base.client).newCall(builder.build());
        if (cancelled) {
            return ErrorState.Cancel;
        }
        Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // A failure caused by cancel becomes Cancel, not the NetworkError that would be
            // retried.
            return cancelled ? ErrorState.Cancel : ErrorState.NetworkError;
        }
        if (!response.isSuccessful()) {
            // A response outside the 2xx range is closed and gives HttpError, which is not
            // retried.
            Untitles.closeResponse(response);
            return ErrorState.HttpError;
        }
        via = null != response.cacheResponse() ? Via.Cache : Via.Network;
        // The response handler may set finishState when it refuses; without one the try counts as
        // a network error and can be retried.
        if (!AbstractResponseIo.create(this).onResponse(call, response)) {
            return null != finishState ? finishState : ErrorState.NetworkError;
        }
        // This task reads its part of the response first, then each child in list order, each
        // child taking the same via.
        ErrorState state = AbstractDownFileIo.create(this).process(response);
        checkSuc = ErrorState.Success == state;
        for (ItemTask child : multiChildTasks) {
            child.via = via;
            child.finishState = AbstractDownFileIo.create(child).process(response);
            child.checkSuc = ErrorState.Success == child.finishState;
        }
        return state;
    }

    private boolean shouldRetry(ErrorState state) throws InterruptedException {
        NetworkTimeoutRetryUtil policy = NetworkTimeoutRetryUtil.getInstance();
        // With maxRetry 3, retries run while times is 0, 1 and 2, so there are at most 4 requests
        // in all.
        if (ErrorState.NetworkError != state || cancelled || retry.times >= policy.maxRetry) {
            return false;
        }
        if (!ConnectivityUtil.isConnected()) {
            // A lost network is reported, but the retry still goes ahead.
            group.networkLost();
        }
        group.retry(++retry.times);
        Thread.sleep(policy.retryDelayMs);
        // A cancel during the pause stops the retry.
        return !cancelled;
    }

    private void finish(ErrorState state) {
        // A merged parent writing to a file gets its whole file by renaming the temporary file; a
        // failed rename turns success into WriteFileError.
        if (ErrorState.Success == state && MultiRangeState.Parent == multiRangeState && downFile.base.mergefileblock
                && !downFile.base.rammode && !DownFile.rename(downFile.tmpwholefilepath, downFile.wholefilepath)) {
            state = ErrorState.WriteFileError;
        }
        for (ItemTask child : multiChildTasks) {
            // A child with no result of its own, such as after a failed request, takes the
            // parent's state.
            if (null == child.finishState) {
                child.finishState = state;
            }
        }
        finishState = state;
        group.itemDone(this, state);
        for (ItemTask child : multiChildTasks) {
            group.itemDone(child, child.finishState);
        }
    }
}
