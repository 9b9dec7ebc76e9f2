package com.netease.mpay.oversea.login;

import android.os.AsyncTask;

/**
 * The AsyncTask of the login tasks.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
