/*
 * Shows a modal dialog with a guest account's inherit code, which the user can copy to the
 * clipboard or confirm to continue. When storage permission is granted, it also starts a
 * background task that renders the code, the warning text and an account suffix into a PNG image,
 * and the on-screen message changes to match. The copy button reports its result through a styled
 * top-of-screen toast built by the private helper. The positive button hands control back to the
 * caller's listener and then closes the dialog.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.ClipboardUtil;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.task.ImageSaveTask;
import com.netease.mpay.oversea.task.TransferImageRenderer;
import com.netease.mpay.oversea.skin.SkinManager;

public class InheritCodeDialog {
    /**
     * Builds a Toast with a custom TextView so it can use the message-bar background, white 18sp
     * text and padding from resources. An empty text returns before any view is built. The method
     * is synchronized, so toasts requested from several threads are built one at a time.
     */
    private synchronized void showToast(final String text, Activity activity) {
        // A skin mode is pushed before the views are created and popped in the finally block, so
        // the widgets are inflated under the non-skinned mode.
        SkinManager.getInstance().pushSkinMode(false);
        if (TextUtils.isEmpty(text)) {
            return;
        }

        try {
            final Resources resources;
            // The Resources reference is captured inside the null check so the padding lookup
            // below uses the same non-null instance.
            if (activity == null || (resources = activity.getResources()) == null) {
                return;
            }
            Toast msg = new Toast(activity);

            TextView tv = new TextView(activity);
            int padding = resources.getDimensionPixelSize(R.dimen.netease_mpay_oversea__widget_alerter_window_text_padding);
            Logger.log("text size:" + 18);
            tv.setPadding(padding, padding, padding, padding);
            tv.setTextSize(18);
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundResource(R.drawable.netease_mpay_oversea__message_bar);
            if (tv != null) {
                tv.setText(text);
                // The toast is anchored at the top centre, 50 px down from the top edge, instead
                // of using the platform's default position.
                msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 50);

                msg.setDuration(Toast.LENGTH_SHORT);
                msg.setView(tv);
                msg.show();
            }
        } catch (Exception e) {

        } finally {
            // Runs on every path that enters the try, including a failure to build or show the
            // toast, so the skin stack is restored.
            SkinManager.getInstance().popSkinMode();
        }
    }

    /**
     * Does nothing and calls no listener when the activity is null or finishing, or when the
     * inherit code is empty.
     */
    public void showInheritCodeDialog(final Activity activity, final String inheritCode, final String warningText, final DialogInterface.OnClickListener positiveButtonClickListener) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (TextUtils.isEmpty(inheritCode)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog cannot be cancelled by the back key or by an outside touch, so the OK button
        // is the only way to close it.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        WindowUtil.setNotFocusable(dialog.getWindow());

        // show() throws BadTokenException once the activity's window is gone, and that case
        // returns silently. Any other failure is logged, and nothing below runs without a visible
        // dialog.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger.logError(e);
            return;
        }

        // The content view is set after show() because AlertDialog installs its own layout when
        // first shown, and that layout would replace a view set earlier.
        dialog.setContentView(R.layout.netease_mpay_oversea__login_inherit_code_dialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        WindowUtil.setImmersiveUi(dialog.getWindow());
        WindowUtil.clearNotFocusable(dialog.getWindow());

        TextView message = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        TextView codeView = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__guest_inherit_code);
        TextView btnOk = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        TextView btnCopy = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__guest_inherit_copy);
        btnCopy.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_code_copy));
        message.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_guest_switch_account_warnning));
        // With storage permission, the message warns that an image was saved to the album, and the
        // image is rendered and saved in the background. Without permission, only the plain
        // warning is shown.
        if (AndroidUtils.hasStoragePermission(activity)) {
            message.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_code_album_warning));
            String accountId = new AccountStore(activity, SdkManager.getInstance().getGameId()).loginInfoStore().getUserId();
            // The file name is built from the user id and a timestamp, for example user "123"
            // gives "123_<timestamp>.png", so repeated displays do not overwrite one another.
            String path = ImageSaveTask.getFilePath(accountId + "_" + AndroidUtils.getTimestamp() + ".png");

            String suffix = AndroidUtils.getFormattedString(activity, R.string.netease_mpay_oversea__login_inherit_suffix, accountId);
            ImageSaveTask mTask = new ImageSaveTask(activity, path, new TransferImageRenderer(activity, inheritCode, warningText, suffix));
            mTask.start();
        } else {
            message.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__login_guest_inherit_code_warning));
        }
        codeView.setText(inheritCode);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the raw code, not the displayed text, and picks the success or failure
                // toast from the returned flag.
                boolean copySuccess = ClipboardUtil.copy(activity, inheritCode);
                showToast(AndroidUtils.getString(activity, copySuccess ? R.string.netease_mpay_oversea__login_copy_success : R.string.netease_mpay_oversea__login_copy_failed), activity);
            }
        });
        btnOk.setText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__confirm_continue));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveButtonClickListener != null) {
                    // The listener runs before dismiss(), so it receives a dialog that is still
                    // showing.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                dialog.dismiss();
            }
        });
    }
}
