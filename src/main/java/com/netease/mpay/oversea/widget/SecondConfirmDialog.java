/*
 * Asks the user to confirm an action by typing the localized confirm word, which is also the OK
 * button's label, before OK will proceed. The typed text is checked as the user types, to enable
 * OK and colour the field, and checked again when OK is clicked. Cancelling by button or back key
 * goes to the cancel listener.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;

public class SecondConfirmDialog {
    public void showSecondConfirm(final Activity activity, String message,
                                  final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener cancelListener) {

        // An empty message shows nothing and calls neither listener.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        // The back key closes the dialog and is reported to cancelListener as BUTTON_NEGATIVE.
        // Outside touches are disabled below.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        WindowUtil.setNotFocusable(dialog.getWindow());

        try {
            // BadTokenException, raised when the activity's window is gone, returns silently, and
            // other failures are logged. No listener is called in either case.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger.logError(e);
            return;
        }
        // The content view is set after show() so it replaces the layout AlertDialog installs when
        // first shown.
        dialog.setContentView(R.layout.netease_mpay_oversea__login_second_confirm_dialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Shows the keyboard with the dialog, since the user must type the confirm word. This
        // works only after the not-focusable flags above are cleared.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        WindowUtil.setImmersiveUi(dialog.getWindow());
        WindowUtil.clearNotFocusable(dialog.getWindow());

        TextView messageView = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        messageView.setText(message);
        final TextView btnOk = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        btnOk.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__confirm_sure));
        // OK starts disabled until the typed text matches the confirm word.
        btnOk.setEnabled(false);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        btnCancel.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__confirm_cancel));

        final EditText input = (EditText) dialog.findViewById(R.id.netease_mpay_oversea__alert_input);
        input.setSingleLine(true);
        input.setHint(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__alert_hint));

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // the confirm button is enabled only when the typed text matches the confirm word
            private void validateInput(String txt) {
                // The match ignores case, so a lower-case copy of the button label also enables
                // OK. A prefix such as the first letter alone does not match.
                boolean ok = txt != null && txt.equalsIgnoreCase(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__confirm_sure));
                btnOk.setEnabled(ok);
                // An empty field keeps the normal background. Any non-empty text that does not
                // match gets the error background, for example while the word is still partly
                // typed.
                if (TextUtils.isEmpty(txt) || ok) {
                    input.setBackgroundResource(R.drawable.netease_mpay_oversea__edit_background);
                } else {
                    input.setBackgroundResource(R.drawable.netease_mpay_oversea__edit_error_background);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null Editable becomes null here, which validateInput treats as not matching.
                validateInput(s != null ? s.toString() : null);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                // The listener runs before dismiss(), so it still sees a showing dialog.
                dialog.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = input != null ? input.getText().toString() : null;
                // The word is checked again on click, so the listener runs and the dialog closes
                // only for a matching input. A click with other text does nothing.
                if (txt != null && txt.equalsIgnoreCase(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__confirm_sure))) {
                    if (listener != null) {
                        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            }
        });
    }

}
