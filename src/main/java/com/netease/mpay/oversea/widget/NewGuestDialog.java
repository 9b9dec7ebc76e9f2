/*
 * Shows a dialog about a guest account that can show the current login type with an icon and
 * nickname, an optional FAQ link, and up to two buttons whose labels the caller chooses. The
 * constructor stores the activity and account details, and showNewGuestDialog builds and shows the
 * dialog from them. Both buttons and, when cancelable, the back key report to the caller's
 * listeners with the positive or negative button code.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.ui.ChannelItem;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.WebLoginUi;

public class NewGuestDialog {
    private LoginType loginType;
    private String nickname;
    private String accountId;
    private Activity activity;


    /**
     * Captures what the dialog displays. The activity is used as the dialog's owner and as the
     * context for the FAQ page.
     */
    public NewGuestDialog(Activity activity, String accountId, LoginType loginType, String nickname) {
        this.activity = activity;
        this.loginType = loginType;
        this.nickname = nickname;
        this.accountId = accountId;
    }

    /**
     * A null okText or cancelText hides that button, while an empty string still shows it. The
     * cancelable flag decides whether the back key closes the dialog.
     */
    public void showNewGuestDialog(String okText, final DialogInterface.OnClickListener positiveButtonClickListener, String cancelText, final DialogInterface.OnClickListener negativeButtonClickListener, final String faqUrl, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        if (cancelable) {
            // When cancelable, a back-key cancel is reported as BUTTON_NEGATIVE, the same code the
            // cancel button sends.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (negativeButtonClickListener != null) {
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // Touching outside never closes the dialog, even when it is cancelable.
        dialog.setCanceledOnTouchOutside(false);

        WindowUtil.setNotFocusable(dialog.getWindow());

        try {
            // A BadTokenException, raised when the activity's window is gone, returns silently,
            // and other failures are logged. No listener is called in either case.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger.logError(e);
            return;
        }

        // The content view is set after show() so it replaces the layout AlertDialog installs when
        // first shown.
        dialog.setContentView(R.layout.netease_mpay_oversea__login_new_guest_dialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);

        WindowUtil.setImmersiveUi(dialog.getWindow());
        WindowUtil.clearNotFocusable(dialog.getWindow());

        View faqIconHolder = dialog.findViewById(R.id.netease_mpay_oversea__faq_icon_place_holder);
        View faqIcon = dialog.findViewById(R.id.netease_mpay_oversea__faq_icon);
        // With no FAQ URL, a placeholder of the same slot stays visible instead of the icon, so
        // the header layout keeps its shape.
        if (TextUtils.isEmpty(faqUrl)) {
            faqIconHolder.setVisibility(View.VISIBLE);
            faqIcon.setVisibility(View.GONE);
        } else {
            faqIconHolder.setVisibility(View.GONE);
            faqIcon.setVisibility(View.VISIBLE);
            faqIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the FAQ page in the SDK's web UI for the current game, without closing
                    // this dialog.
                    WebLoginUi.start2(activity, new TransmissionData.WebData(SdkManager.getInstance().getGameId(), faqUrl));
                }
            });
        }

        View divider = dialog.findViewById(R.id.netease_mpay_oversea__button_divider);
        if (loginType != null) {
            dialog.findViewById(R.id.netease_mpay_oversea__current_user).setVisibility(View.VISIBLE);
            ImageView ivLogin = (ImageView) dialog.findViewById(R.id.netease_mpay_oversea__login_type);
            TextView tvUserName = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__nickname);
            ChannelItem.ButtonInfo buttonInfo = ChannelItem.createSmallButton(activity, loginType);
            if (TextUtils.isEmpty(nickname)) {
                // Falls back to the channel's label when no nickname was given. This writes the
                // field, so a later call on the same instance reuses the fallback.
                nickname = buttonInfo.getText();
            }
            tvUserName.setText(nickname);
            try {
                ivLogin.setImageDrawable(buttonInfo.getIcon());
            } catch (Exception e) {
                // If the icon cannot be set, the whole current-user row is hidden.
                dialog.findViewById(R.id.netease_mpay_oversea__current_user).setVisibility(View.GONE);
            }
        } else {
            dialog.findViewById(R.id.netease_mpay_oversea__current_user).setVisibility(View.GONE);
        }

        TextView btnOk = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);

        if (okText != null) {
            btnOk.setText(okText);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveButtonClickListener != null) {
                        positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            btnOk.setVisibility(View.VISIBLE);
        } else {
            btnOk.setVisibility(View.GONE);
            // The divider sits between the two buttons, so it is hidden as soon as either one is
            // hidden.
            divider.setVisibility(View.GONE);
        }

        TextView btnCancel = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        if (cancelText != null) {
            btnCancel.setText(cancelText);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeButtonClickListener != null) {
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            btnCancel.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

}
