/*
 * Turns a failure status code into one of four abstract outcomes: a confirmed guest-login retry,
 * cancellation, user cancellation or plain failure. The guest retry starts a new AuthFlowTask with
 * a GUEST LoginRequest whose ChannelLoginCallback feeds every result back into this same callback.
 * Retry results therefore reach the same subclass, and a failed retry passes through onFailure
 * again.
 */
package com.netease.mpay.oversea.login.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login2.LoginRequest;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;
import com.netease.mpay.oversea.ui.callback.ChannelLoginCallback;
import com.netease.mpay.oversea.widget.Alerter;

public abstract class FallbackLoginCallback<Data> implements LoginCallback<Data> {
    private Activity activity;
    private String appId;
    private LoginScene sessionStore;

    /**
     * The second argument is stored as appId and later passed as the gameId of the guest
     * AuthFlowTask.
     */
    protected FallbackLoginCallback(Activity context, String channelId, LoginScene sessionStore) {
        this.activity = context;
        this.appId = channelId;
        this.sessionStore = sessionStore;
    }

    private void loginAsGuest() {
        // The guest request reuses this callback's scene, and the true after the request makes the
        // task show its loading dialog.
        new AuthFlowTask(activity, appId, LoginRequest.create(LoginType.GUEST, null, null, null,
                true, sessionStore, null), true,
                new ChannelLoginCallback() {
                    @Override
                    public void onError(int statusCode, LoginError error) {
                        // Errors go back through onFailure, so the guest attempt's status code is
                        // classified by the same rules.
                        FallbackLoginCallback.this.onFailure(statusCode, error);
                    }

                    @Override
                    public void onSuccess(LoginError error) {
                        // onSuccess carries an error and is treated as a cancellation, matching
                        // how AuthFlowTask maps onCancelled.
                        FallbackLoginCallback.this.onCancelled(error);
                    }

                    @Override
                    public void onChannelLogin(String userName, AccountInfo2 entity, boolean isQuickLogin) {
                        // The isQuickLogin flag is dropped; only the user name and entity reach
                        // onGuestLogin.
                        FallbackLoginCallback.this.onGuestLogin(userName, entity);
                    }

                    @Override
                    public LoginScene getChannelInfo() {
                        return sessionStore;
                    }

                    // Closing the channel UI has no effect on this callback.
                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onSelect(LoginError error) {
                        FallbackLoginCallback.this.onUserCancelled(error);
                    }
                }
        ).execute();
    }

    @Override
    public void onFailure(int statusCode, LoginError error) {
        // 对应错误码时弹窗提示，确认后改用游客身份登录
        if (RequestException.isGuestFallback(statusCode)) {
            // The guest login starts only when the dialog button is clicked; the return keeps the
            // code from also reaching the later branches.
            Alerter.AlertDialogBuilder.fromLoginError(activity, error, new Alerter.DialogButtonCallback() {
                @Override
                public void onClick() {
                    loginAsGuest();
                }
            }).show();
            return;
        }
        // Checks run in order, guest fallback, cancelled, user cancelled, so a code matching
        // several predicates takes the earliest branch, and anything unmatched goes to
        // onLoginFailed.
        if (RequestException.isCancelled(statusCode)) {
            onCancelled(error);
            return;
        }
        if (RequestException.isUserCancelled(statusCode)) {
            onUserCancelled(error);
            return;
        }
        onLoginFailed(statusCode, error);
    }

    public abstract void onCancelled(LoginError error);

    public abstract void onGuestLogin(String userName, AccountInfo2 entity);

    public abstract void onLoginFailed(int statusCode, LoginError error);

    public abstract void onUserCancelled(LoginError error);
}
