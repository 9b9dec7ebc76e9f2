/*
 * Shows a form that asks a logged-in user for an email address and submits it with a FeedbackTask.
 * onCreate unpacks the caller's FeedbackData, loads the stored login info for its payload, and
 * gives up through notifyFailure when either is missing or invalid; only after that are the
 * callback, layout and listeners set up. The submit button and the keyboard action both go through
 * submitFeedback, while the skip button and the back key report failure. Success closes the window
 * and calls the caller's onSuccess; a failed request only shows a toast and keeps the form open.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.FeedbackTask;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.WindowUtil;

public class FeedbackView extends WindowLoginUi {

    private TransmissionData.FeedbackData feedbackData;
    private LoginInfo userInfo;
    /**
     * Built in onCreate before any listener is wired, so every FeedbackTask started from
     * submitFeedback has a callback.
     */
    private LoginCallback<Void> submitCallback;
    private EditText inputView;

    public FeedbackView(FragmentActivity host) {
        super(host);
    }

    public static void start(Activity context, TransmissionData.FeedbackData data) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putParcelable("data", data);
        intent.putExtra("data", b);
        MpayActivity.launchWithType(context, 26, intent);
    }

    private void showToast(String content) {
        Alerter.AlertDialogBuilder.toast(activity, content).show();
    }

    private void submitFeedback() {
        // Input is trimmed first, so surrounding spaces never reach the email check or the
        // request.
        String content = inputView.getText().toString().trim();
        boolean valid = AndroidUtils.isEmailValid(content);
        // An invalid value only switches the field to the warning background and sends nothing; a
        // valid one restores the normal background before the task starts.
        if (valid) {
            inputView.setBackgroundResource(R.drawable.netease_mpay_oversea__edit_background);
            // User id and login token come from the login info loaded in onCreate, which has
            // already passed isValid().
            FeedbackTask task = new FeedbackTask(activity, feedbackData.payload, userInfo.userId, userInfo.loginToken, content, submitCallback);
            task.execute();
        } else {
            inputView.setBackgroundResource(R.drawable.netease_mpay_oversea__edit_warning_background);
        }
    }

    /**
     * Shared exit for skip, back and setup failure: it closes the window if a helper exists, then
     * tells the caller. Each step is skipped when its object is null, so it can run even when
     * feedbackData was never read.
     */
    private void notifyFailure() {
        if (helper != null) {
            helper.finish();
        }
        if (feedbackData != null && feedbackData.getCallback() != null) {
            feedbackData.getCallback().onFailure();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Intent intent = activity.getIntent();

        // A missing bundle or a wrong type throws here; the error is only logged and feedbackData
        // stays null, which the next check turns into a failure.
        try {
            feedbackData = intent.getBundleExtra("data").getParcelable("data");
        } catch (Exception e) {
            Logger.logError(e);
        }

        userInfo = feedbackData!= null ? new AccountStore(activity, feedbackData.payload).loginInfoStore().getLoginInfo() : null;
        // Returning here leaves the content view unset and inputView null, so no submit can happen
        // without stored, valid login info.
        if (userInfo == null || !userInfo.isValid()) {
            notifyFailure();
            return;
        }

        submitCallback = new LoginCallback<Void>() {
            @Override
            public void onFailure(int errorCode, LoginError error) {
                // Failures without a message stay silent; in both cases the form stays open for
                // another attempt.
                if (error != null && !TextUtils.isEmpty(error.message)) {
                    showToast(error.message);
                }
            }

            @Override
            public void onSuccess(Void result) {
                if (helper != null) {
                    helper.finish();
                }
                if (feedbackData != null && feedbackData.getCallback() != null) {
                    feedbackData.getCallback().onSuccess();
                }
            }
        };

        activity.setContentView(R.layout.netease_mpay_oversea__feedback);

        activity.findViewById(R.id.netease_mpay_oversea__skip).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyFailure();
                    }
                }
        );

        activity.findViewById(R.id.netease_mpay_oversea__submit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitFeedback();
                    }
                }
        );

        inputView = (EditText) activity.findViewById(R.id.netease_mpay_oversea__input);
        inputView.setOnEditorActionListener(new WindowUtil.ImeActionListener() {
            @Override
            protected void onImeAction(TextView view) {
                submitFeedback();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        notifyFailure();
        // Returning true after notifying failure marks the back press as handled by this window.
        return true;
    }

}
