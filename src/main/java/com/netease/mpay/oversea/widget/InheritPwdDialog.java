/*
 * Asks a guest user for a password of 6 to 16 characters, or lets them skip or close the prompt,
 * and reports the choice through Callback. The dialog shares its window and error TextView with a
 * DialogController, which the caller must supply through setPresenter before showing. After
 * onConfirm, the caller uses that controller to show an error or dismiss the dialog, because the
 * OK button does not close it. Every path that closes the dialog from inside it also calls reset
 * on the controller, which drops those references.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;

public class InheritPwdDialog {
    /**
     * Set through setPresenter and used without a null check in showInheritPwdDialog and its
     * listeners, so it must be non-null before the dialog is shown.
     */
    private DialogController presenter;

    public InheritPwdDialog setPresenter(DialogController presenter) {
        this.presenter = presenter;
        return this;
    }

    /**
     * Returns without calling any callback if the activity is null or finishing, or if show()
     * fails.
     */
    public void showInheritPwdDialog(final Activity activity, @NonNull final Callback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        // Cancelling with the back key reports onCancel and resets the controller. The close
        // button dismisses rather than cancels, so this listener does not also fire on that path
        // and onCancel is reported once.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCancel();
                }
                InheritPwdDialog.this.presenter.reset();
            }
        });
        dialog.setCanceledOnTouchOutside(false);

        WindowUtil.setNotFocusable(dialog.getWindow());

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger.logError(e);
            return;
        }

        dialog.setContentView(R.layout.netease_mpay_oversea__login_inherit_pwd_dialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Asks for the soft keyboard to be shown with the dialog, so the user can type the
        // password at once. This only works after the not-focusable flags are cleared.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        WindowUtil.setImmersiveUi(dialog.getWindow());
        WindowUtil.clearNotFocusable(dialog.getWindow());

        // The controller is given the dialog only after it is shown and laid out, so its dismiss()
        // and showError() act on the live window.
        presenter.setDialog(dialog);

        TextView message = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        TextView notice = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_notice);
        TextView error = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_error);
        View btnClose = dialog.findViewById(R.id.netease_mpay_oversea__close_button);
        final TextView btnOk = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        final EditText input = (EditText) dialog.findViewById(R.id.netease_mpay_oversea__alert_input);
        final ToggleButton clearPwd = (ToggleButton) dialog.findViewById(R.id.netease_mpay_oversea__clear_pwd);
        message.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_guest_switch_account_warnning));
        notice.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_warning));
        btnOk.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__confirm_sure));
        // OK starts disabled and is enabled only by the text watcher once the input has a valid
        // length.
        btnOk.setEnabled(false);
        btnCancel.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__confirm_skip));

        input.setSingleLine(true);
        input.setHint(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_hint));

        this.presenter.setErrorView(error);

        clearPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checked shows the password as plain text, and unchecked masks it again.
                    input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCancel();
                }
                dialog.dismiss();
                InheritPwdDialog.this.presenter.reset();
            }
        });

        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // the password must be 6 to 16 characters long
            private void validate(String password) {
                // Examples: "abc" keeps OK disabled with the error hidden, "abcdef" through 16
                // characters enables OK, and 17 characters disables OK and shows the length error.
                // Inside this branch, a length of 16 or more can only mean more than 16.
                if (TextUtils.isEmpty(password) || (password.length() < 6 || password.length() > 16)) {
                    if (password.length() >= 16) {
                        error.setVisibility(View.VISIBLE);
                        error.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_pwd_error));
                    } else {
                        error.setVisibility(View.INVISIBLE);
                    }
                    btnOk.setEnabled(false);
                } else {
                    btnOk.setEnabled(true);
                    error.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable is treated as the empty string, so validate always receives a
                // non-null value.
                validate(s != null ? s.toString() : "");
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Skip is reported separately from cancel so the caller can tell declining to
                    // set a password apart from closing the prompt.
                    callback.onSkip();
                }
                dialog.dismiss();
                InheritPwdDialog.this.presenter.reset();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current text again instead of trusting the button state. The dialog
                // stays open, and the caller decides through the controller whether to dismiss it
                // or show an error.
                String password = input != null ? input.getText().toString() : null;
                if (!TextUtils.isEmpty(password)) {
                    if (callback != null) {
                        callback.onConfirm(password);
                    }
                }
            }
        });
    }

    /**
     * The narrow view the caller uses after onConfirm: show an error message under the input, or
     * close the dialog.
     */
    public interface DialogView {
        void showError(String error);

        void dismiss();
    }

    public interface Callback {
        void onConfirm(String password);

        void onSkip();

        void onCancel();
    }

    /**
     * Holds the live dialog and error view between showInheritPwdDialog and reset. Both calls are
     * no-ops when their reference is null, so a late call after the dialog is gone does nothing.
     */
    public static class DialogController implements DialogView {
        private TextView errorView;
        private Dialog dialog;

        public static DialogController create() {
            return new DialogController();
        }

        /**
         * Package-private, so only the dialog code in this package wires the window in.
         */
        DialogController setDialog(Dialog dialog) {
            this.dialog = dialog;
            return this;
        }

        DialogController setErrorView(TextView errorView) {
            this.errorView = errorView;
            return this;
        }

        @Override
        public void showError(String error) {
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(error);
            }
        }

        @Override
        public void dismiss() {
            // Only dismisses a dialog that is still showing, so calling it twice, or after the
            // user has closed the dialog, is harmless.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Clears both references after the dialog closes, so later showError or dismiss calls do
         * nothing and the views are no longer held.
         */
        void reset() {
            errorView = null;
            dialog = null;
        }
    }
}
