/*
 * Runs an API call off the main thread and reports its outcome to a callback on the UI thread.
 * execute picks between two paths. The AsyncTask path shows and dismisses an optional progress
 * dialog and drops the result if the activity is gone or finishing. The quiet path runs on a plain
 * thread and skips both the dialog and onPrePerform. Both paths take their result from
 * runInBackground and pass it to onPostPerform, which calls onSuccess or onFailure according to
 * its success flag.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.widget.Progress;

public abstract class BaseApiTask<Data> {
    protected Activity mActivity;
    protected String mGameId;
    protected ServerApiCallback mCallback;
    protected Progress mProgress;

    protected abstract void initErrorReason();

    protected abstract String getFetchUrlErrorReason(int value);

    protected boolean mInQuietMode;

    protected BaseApiTask(Activity activity, String gameId, ServerApiCallback<Data> callback) {
        mActivity = activity;
        mGameId = gameId;
        mCallback = callback;
        mProgress = null; //默认无进度框
        mInQuietMode = false;

        // initErrorReason is abstract and called from this constructor, so a subclass
        // implementation runs before the subclass's own field initializers and constructor body.
        initErrorReason();
    }

    /**
     * Returns this so the call can be chained; it only takes effect if called before execute.
     */
    protected BaseApiTask setProgress(Progress progress) {
        mProgress = progress;
        return this;
    }

    /**
     * Once set, quiet mode cannot be switched off for this task.
     */
    protected void setQuiet() {
        mInQuietMode = true;
    }

    protected ApiError addLocalErrorMessage(ApiError error) {
        // A reason that is already present is kept; only an empty or null one is replaced by the
        // local message for the error code.
        if(TextUtils.isEmpty(error.reason)) {
            error.reason = getFetchUrlErrorReason(error.getCode());
        }

        return error;
    }

    public void execute() {
        // The quiet path still posts its result to the UI thread, but without the finishing check
        // that deliverResult makes.
        if(mInQuietMode) {
            (new Thread(new BackgroundRunnable())).start();
        } else {
            new AsyncApiTask().execute();
        }
    }

    protected void onPrePerform() {
        //do nothing
    }

    protected abstract Data performInBackground() throws ApiCallException;

    protected abstract DataStructure.StInfo<Data> runInBackground();

    protected void onPostPerform(@NonNull DataStructure.StInfo<Data> stInfo, ServerApiCallback<Data> callback) {
        // With a null callback the result is simply discarded.
        if(callback != null) {
            if(stInfo.success) {
                callback.onSuccess(stInfo.data);
            } else {
                callback.onFailure(stInfo.errCode, stInfo.errData);
            }
        }
    }

    private class AsyncApiTask extends AsyncTask<Void, Void, DataStructure.StInfo<Data>> {

        @Override
        protected DataStructure.StInfo<Data> doInBackground(Void... voids) {
           return runInBackground();
        }

        @Override
        protected void onPostExecute(DataStructure.StInfo<Data> stInfo) {
            super.onPostExecute(stInfo);

            deliverResult(stInfo);
        }

        protected void deliverResult(DataStructure.StInfo<Data> stInfo) {
            // A result that arrives after the activity is gone or finishing is dropped: the
            // callback never runs and the progress dialog is left as it is.
            if(mActivity == null || mActivity.isFinishing()) {
                return;
            }
            if(mProgress != null && mProgress.isProgressShowing()) {
                mProgress.dismissProgress();
                // Cleared, so a later execute of this task shows no dialog unless setProgress is
                // called again.
                mProgress = null;
            }

            onPostPerform(stInfo, mCallback);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mProgress != null && !mActivity.isFinishing()) {
                mProgress.showProgress();
            }

            onPrePerform();
        }
    }

    private class BackgroundRunnable implements Runnable {

        @Override
        public void run() {
            final DataStructure.StInfo<Data> stInfo = runInBackground();
            // With no activity there is no UI thread to post to, so the result is discarded.
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostPerform(stInfo, mCallback);
                    }
                });
            }
        }
    }
}
