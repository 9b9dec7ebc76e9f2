/*
 * Runs one login step off the UI thread and hands the outcome to a LoginCallback on the UI thread.
 * execute runs load either on a plain Thread or on an AsyncLoginTask. load builds a fresh
 * TaskContext, makes sure a device account id exists, then calls the subclass's fetchData.
 * Failures become a LoginError with a message filled in from the code. Depending on the error kind
 * and the opt-in logout flags, stored login or device data may be cleared, or the session marked
 * invalid, before the failure is returned. enableBackground and the allow* methods must run before
 * execute.
 */
package com.netease.mpay.oversea.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.config.DeviceInitRequest;
import com.netease.mpay.oversea.core.request.VerifyResponse;
import com.netease.mpay.oversea.login.result.LoginResult;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.widget.LoadingDialogManager;

import java.util.HashMap;

public abstract class LoginTask<Data> {

    protected Activity activity;

    protected String gameId;

    protected DialogController loadingDialog;
    protected LoginCallback callback;

    /**
     * Set only by enableBackground and read by execute: true runs load on a new Thread, false on
     * an AsyncLoginTask.
     */
    protected boolean runInBackground;

    /**
     * Opt-in flags read by load: without them, no-account and device errors only have their code
     * set to 10001 and no stored data is touched.
     */
    protected boolean deviceLogoutAllowed;
    protected boolean userLogoutAllowed;

    /**
     * Compared with the stored login's userId; LOGOUT_USER clears stored data only on a match, and
     * does nothing when this is empty.
     */
    private String accountId;

    /**
     * Code-to-string-resource table for fillMessage, built once per task by initErrorMessages.
     */
    private HashMap<Integer, Integer> errorMessages;

    protected LoginTask(Activity activity, String gameId, String accountId, LoginCallback<Data> callback) {
        this.activity = activity;
        this.gameId = gameId;
        this.callback = callback;
        this.loadingDialog = null;
        this.runInBackground = false;
        this.accountId = accountId;
        initErrorMessages();
    }

    /**
     * Per-load holder for an AccountStore and a lazily loaded device AccountDetail; load creates a
     * new one on every run, so the cached account is not shared between loads.
     */
    public class TaskContext {

        private final Boolean lock = true;

        private AccountDetail accountInfo;

        public AccountStore accountHelper;

        /**
         * Reads the stored device account on first call only and never asks the server; a missing
         * record or empty id is handed to raiseMissingAccount.
         */
        public AccountDetail getAccountInfo() throws RequestException {
            synchronized (lock) {
                if (null == accountInfo) {
                    accountInfo = accountHelper.accountDetailStore().getDeviceInfo();
                }
            }
            if (null == accountInfo || TextUtils.isEmpty(accountInfo.id)) {
                RequestException.raiseMissingAccount(activity);
            }
            return accountInfo;
        }

        /**
         * When storage has no device account, or one with an empty id, this asks the server for an
         * id with DeviceInitRequest, saves it, then caches it; later calls return the cache. A
         * failed request propagates before anything is saved.
         */
        public AccountDetail fetchAccountInfo() throws LoginException.LoginFailure, RequestException {
            synchronized (TaskContext.class) {
                if (null == accountInfo) {
                    AccountDetail localAccountInfo = accountHelper.accountDetailStore().getDeviceInfo();
                    if (null == localAccountInfo) {
                        localAccountInfo = new AccountDetail();
                    }
                    if (TextUtils.isEmpty(localAccountInfo.id)) {
                        localAccountInfo.id = new RequestExecutor<VerifyResponse>(activity, gameId).execute(new DeviceInitRequest()).id;
                        accountHelper.accountDetailStore().saveDeviceInfo(localAccountInfo);
                    }
                    accountInfo = localAccountInfo;
                }
            }
            return accountInfo;
        }

        protected TaskContext() {
            this.accountHelper = new AccountStore(activity, gameId);
        }
    }

    /**
     * Subclass hook run on the worker thread after the device id is ensured; its value becomes the
     * success data, and a thrown LoginException goes through load's error handling.
     */
    protected abstract Data fetchData(TaskContext context) throws LoginException;

    protected void enableBackground() {
        this.runInBackground = true;
    }

    /**
     * Called on the UI thread before load only on the AsyncLoginTask path; the background-thread
     * path never calls it.
     */
    protected void onBeforeLoad(){
        return;
    }

    public void execute() {
        if(this.runInBackground) {
            new Thread(new BackgroundLoginTask()).start();
        }else{
            new AsyncLoginTask().execute();
        }
    }

    /**
     * The constructor leaves loadingDialog null, so this does nothing unless a subclass assigns
     * one.
     */
    protected void dismissLoading(){
        if (loadingDialog != null && !activity.isFinishing()){
            loadingDialog.dismiss();
        }
    }

    /**
     * LOGOUT_USER clears the stored login and session state only when the stored login belongs to
     * accountId. LOGOUT_DEVICE also removes the device record, so the next load's fetchAccountInfo
     * requests a new id. Every other reason clears nothing.
     */
    private void applyLogout(TaskContext context, LogoutReason logoutReason) {
        switch (logoutReason) {
            case LOGOUT_USER:
                if (TextUtils.isEmpty(accountId)) {
                    break;
                }
                LoginInfo persistedLoginInfo = context.accountHelper.loginInfoStore().getLoginInfo();
                if (null != persistedLoginInfo && TextUtils.equals(persistedLoginInfo.userId, accountId)) {
                    Logger.log("reset: logout:LOGOUT_USER");
                    context.accountHelper.loginInfoStore().logout();
                    SdkManager.getSessionState().clear();
                }
                break;
            case LOGOUT_DEVICE:
                Logger.log("reset: logout:device");
                context.accountHelper.accountDetailStore().clearDeviceInfo();
                context.accountHelper.loginInfoStore().logout();
                SdkManager.getSessionState().clear();
                break;
            case LOGOUT_ACCOUNT_NOT_EXIST:
            default:
                break;
        }
    }

    protected void allowUserLogout(){
        this.userLogoutAllowed = true;
    }

    protected void allowDeviceLogout(){
        this.deviceLogoutAllowed = true;
    }

    /**
     * Dismisses the shared LoadingDialogManager dialog, separate from loadingDialog; both result
     * paths call it on the UI thread before dispatching.
     */
    protected void hideLoadingView(){
        LoadingDialogManager.getInstance().dismiss();
    }

    /**
     * Runs on a worker thread and never throws a LoginException out. For example, a device error
     * with deviceLogoutAllowed false only gets code 10001. With the flag true, the device record
     * and login are cleared instead.
     */
    protected LoginResult<Data> load(){
        TaskContext context = new TaskContext();
        try {
            // A new context always starts with accountInfo null, so every load fetches or creates
            // the device account before fetchData.
            if (context.accountInfo == null) {
                context.fetchAccountInfo();
            }
            Data data = fetchData(context);
            return new LoginResult<Data>().success(data);
        }catch (LoginException e){
            LoginError le = fillMessage(e.getError());
            boolean isNoAccountError = e instanceof RequestException && RequestException.isNoAccount(e.code);
            boolean isDeviceError = e instanceof RequestException && RequestException.isDeviceError(e.code);
            boolean doUserClean = userLogoutAllowed && isNoAccountError;
            boolean doDeviceClean = deviceLogoutAllowed && isDeviceError;

            // A no-account error that carries dialog options is checked before the opt-in flags;
            // GUEST_HAS_BOUND reaches applyLogout's default branch, so nothing is cleared and the
            // code is left as is.
            if (isNoAccountError && null != le.options && le.options.size() > 0) {
                applyLogout(context, LogoutReason.GUEST_HAS_BOUND);
            } else if ((isNoAccountError && !doUserClean) || (isDeviceError && !doDeviceClean)) {
                // When the task does not permit this cleanup, only the error code is set to 10001;
                // no stored data is cleared here.
                le.code = 10001;
            } else if (isNoAccountError) {
                applyLogout(context, LogoutReason.LOGOUT_USER);
            } else if (isDeviceError) {
                applyLogout(context, LogoutReason.LOGOUT_DEVICE);
            } else if (RequestException.isSessionInvalid(e.code)) {
                AccountStore accountStore = new AccountStore(activity, gameId);
                LoginInfo persistedLoginInfo = accountStore.loginInfoStore().getLoginInfo();
                if (null != persistedLoginInfo) {
                    persistedLoginInfo.sessionValid = false;
                    accountStore.loginInfoStore().save(persistedLoginInfo);
                }
            }

            // Host state is reset only for code 10004 and only while the network is reachable.
            if (le.isBindRequired() && AndroidUtils.NetworkState.isNetworkAvailable(activity)) {
                SdkManager.getInstance().resetHostState(activity);
            }
            return new LoginResult<Data>().failure(e.code, le);
        }
    }

    private enum LogoutReason {
        LOGOUT_USER,
        LOGOUT_ACCOUNT_NOT_EXIST,
        LOGOUT_DEVICE,
        GUEST_HAS_BOUND         // 游客账号已经在服务端绑定了
    }

    /**
     * Only an empty message is replaced, so a message already set is kept; null is returned
     * unchanged.
     */
    protected LoginError fillMessage(LoginError loginError) {
        if( null != loginError && TextUtils.isEmpty(loginError.message)){
            loginError.message = getErrorMessage(loginError.getCode());
        }
        return loginError;
    }

    /**
     * Codes 1–5, 7 and 9 map to the network-error string, and 6 and 8 to the certificate strings.
     * Any other code, for example 10001, also falls back to the network-error string.
     */
    protected Integer getErrorResId(int code) {
        Integer resId = errorMessages.get(code);
        if (resId == null) {
            resId = R.string.netease_mpay_oversea__login_fetch_config_network_error;
        }
        return resId;
    }

    protected String getErrorMessage(int code) {
        return SdkAvailability.getStringResource(activity, getErrorResId(code));
    }

    /**
     * Before loading it dismisses loadingDialog and runs onBeforeLoad. If the activity is null or
     * finishing when the result arrives, the result is dropped and the callback never fires.
     */
    private class AsyncLoginTask extends BaseAsyncTask<Void, Void, LoginResult<Data>> {

        @Override
        protected LoginResult<Data> doInBackground(Void... arg) {
            return load();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissLoading();
            onBeforeLoad();
        }

        @Override
        protected void onPostExecute(LoginResult<Data> result) {
            super.onPostExecute(result);
            if (activity == null || activity.isFinishing()){
                return;
            }
            hideLoadingView();
            dispatchResult(result, callback);
        }
    }

    /**
     * Unlike AsyncLoginTask, this skips dismissLoading and onBeforeLoad and does not check
     * isFinishing; with a null activity the result is never delivered.
     */
    private class BackgroundLoginTask implements Runnable{
        @Override
        public void run() {
            final LoginResult<Data> result = load();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingView();
                        dispatchResult(result, callback);
                    }
                });
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    protected void initErrorMessages() {
        // The null check makes repeat calls on the same task do nothing; the map belongs to each
        // instance.
        synchronized (RequestExecutor.class) {
            if (errorMessages != null) {
                return;
            }
            errorMessages = new HashMap<>();
            errorMessages.put(4, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            errorMessages.put(5, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            errorMessages.put(2, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            errorMessages.put(3, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            errorMessages.put(1, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            errorMessages.put(6, R.string.netease_mpay_oversea__login_network_err_no_perr_certificate);
            errorMessages.put(8, R.string.netease_mpay_oversea__login_network_err_no_perr_certificate_date_error);
            errorMessages.put(7, R.string.netease_mpay_oversea__login_fetch_config_network_error);
            errorMessages.put(9, R.string.netease_mpay_oversea__login_fetch_config_network_error);
        }
    }

    /**
     * With a null callback the result is discarded; otherwise onSuccess receives the data, or
     * onFailure receives the code and error.
     */
    protected void dispatchResult(@NonNull LoginResult<Data> data, LoginCallback<Data> callback) {
        if (callback == null) {
            return;
        }
        if (data.succeeded) {
            callback.onSuccess(data.data);
        } else {
            callback.onFailure(data.code, data.error);
        }
    }
}
