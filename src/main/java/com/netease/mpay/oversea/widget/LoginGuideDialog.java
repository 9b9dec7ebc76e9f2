/*
 * Shows a non-cancellable dialog that points the user to a login type, with that channel's small
 * icon and label, a message, a login button and a close button. If the activity or login type
 * cannot be used, it reports a close right away instead of showing anything, so the caller's flow
 * still continues.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.ui.ChannelItem;

public class LoginGuideDialog {
    public void showLoginGuide(Activity owner, LoginType type, String message, String neutralText, DialogInterface.OnClickListener neutralButtonClickListener, DialogInterface.OnClickListener closeListener) {
        // An unknown or missing login type counts as unusable as well. The close listener then
        // receives a null dialog, so it must not rely on that argument.
        if (owner == null || owner.isFinishing() || type == null || type == LoginType.UNKNOWN) {
            if (closeListener != null) {
                closeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(owner);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        WindowUtil.setNotFocusable(dialog.getWindow());
        try {
            // Unlike the invalid-input case, a failed show() returns without calling
            // closeListener.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger.logError(e);
            return;
        }
        // The content view is set after show() so it replaces the layout AlertDialog installs when
        // first shown.
        dialog.setContentView(R.layout.netease_mpay_oversea__login_guide_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        WindowUtil.setImmersiveUi(dialog.getWindow());
        WindowUtil.clearNotFocusable(dialog.getWindow());

        TextView tvMessage = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        tvMessage.setText(message);
        ImageView ivLogin = (ImageView) dialog.findViewById(R.id.netease_mpay_oversea__login_type);
        TextView tvUserName = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__login_type_text);
        // The label and icon come from the same small channel button used elsewhere for this login
        // type.
        ChannelItem.ButtonInfo buttonInfo = ChannelItem.createSmallButton(owner, type);
        tvUserName.setText(buttonInfo.getText());
        try {
            ivLogin.setImageDrawable(buttonInfo.getIcon());
        } catch (Exception e) {
            // If the channel icon cannot be set, the whole last-login-type block is hidden instead
            // of showing a label without its icon.
            dialog.findViewById(R.id.netease_mpay_oversea__last_type).setVisibility(View.GONE);
        }

        TextView btnLogin = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        btnLogin.setText(neutralText);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (neutralButtonClickListener != null) {
                    // The login button reports BUTTON_POSITIVE to the listener, then dismisses the
                    // dialog.
                    neutralButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.netease_mpay_oversea__close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    // Closing reports BUTTON_NEGATIVE with the live dialog before dismissing it.
                    closeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                dialog.dismiss();
            }
        });
    }
}
