/*
 * Codes 0 to 10 mark ordinary steps of a job's life, and negative codes mark failures. Codes -1 to
 * -9 answer a refused command or a failed config. Codes -10 to -16 give why a file failed. Each
 * constant stores its code narrowed to a short, its description and the filename marker.
 */
package com.dev.downloader.constant;

/**
 * Every state a payload reports: its code, a description (empty means the name is used) and the
 * marker a job payload carries as its filename. Item failures share JobSucDone's marker, since a
 * job that ends with them reports its totals too.
 */
public enum ErrorState {
    Success(0, "", ""),
    Ready(1, "", ""),
    JobStart(2, "job start", "__DOWNLOAD_JOB_START__"),
    LocalCheck(3, "local check", "__DOWNLOAD_LOCAL_CHECK__"),
    JobRequestStart(4, "request start", "__DOWNLOAD_REQUEST_START__"),
    NetworkLost(5, "network lost", "__DOWNLOAD_NETWORK_LOST__"),
    SpaceNotEnoughForJob(6, "space not enough for the job", "__DOWNLOAD_SPACE_NOT_ENOUGH__"),
    DownloadRetry(7, "download retry", "__DOWNLOAD_RETRY__"),
    JobSucDone(8, "", ErrorState.JOB_DONE),
    JobQueueClear(9, "queue cleared", "__DOWNLOAD_QUEUE_CLEAR__"),
    Cancel(10, "cancelled", "__DOWNLOAD_CANCEL__"),
    IdenticalDownloadId(-1, "identical downloadid", "__DOWNLOAD_JOB__"),
    ParamError(-2, "", "__DOWNLOAD_JOB__"),
    Cancel_But_No_Downloading(-3, "nothing downloading to cancel", "__DOWNLOAD_CANCEL__"),
    Cancel_But_No_Waiting(-4, "nothing waiting to cancel", "__DOWNLOAD_CANCEL__"),
    Append_But_Has_Appending(-5, "an append job is running", "__DOWNLOAD_APPEND__"),
    Append_But_Has_Downloading(-6, "a download job is running", "__DOWNLOAD_APPEND__"),
    Append_But_No_Appending(-7, "no append job is running", "__DOWNLOAD_APPEND__"),
    Stop_But_No_Appending(-8, "no append job to stop", "__DOWNLOAD_APPEND__"),
    CfgFileDownloadFailed(-9, "config download failed, defaults used", "__DOWNLOAD_INIT__"),
    /**
     * From here down, each state is a file's failure reason as set on an item's finishState, and
     * each shares the job-done marker.
     */
    HttpError(-10, "server error", ErrorState.JOB_DONE),
    NetworkError(-11, "network error", ErrorState.JOB_DONE),
    SizeError(-12, "size mismatch", ErrorState.JOB_DONE),
    HashError(-13, "hash mismatch", ErrorState.JOB_DONE),
    MultiRangeError(-14, "range response mismatch", ErrorState.JOB_DONE),
    WriteFileError(-15, "write file failed", ErrorState.JOB_DONE),
    InternalMemoryNotEnough(-16, "memory not enough", ErrorState.JOB_DONE);

    /**
     * This is a compile-time constant, which is why the constants above can name it before its
     * declaration.
     */
    private static final String JOB_DONE = "__DOWNLOAD_JOB_DONE__";

    public final short code;
    public final String desc;
    public final String fn;

    ErrorState(int code, String desc, String fn) {
        // Every code fits in a short; taking an int lets the literals above need no casts.
        this.code = (short) code;
        this.desc = desc;
        this.fn = fn;
    }
}
