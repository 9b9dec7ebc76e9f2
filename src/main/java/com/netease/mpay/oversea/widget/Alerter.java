/*
 * Shows login-related alerts as a custom dialog, a scrolling dialog or a MessageBar toast.
 * AlertDialogBuilder gathers the text, listeners, FAQ link, cancel setting and type. build()
 * creates an Alerter and calls prepare, which captures those values in a pendingAction chosen by
 * AlertType. show() later runs that action, so no views are created until show() is called, on the
 * Activity given to the builder. The static factories fix common combinations, and fromLoginError
 * turns a LoginError into an alert whose confirm button runs a callback.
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
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login.AlertType;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.WebLoginUi;

public class Alerter {

    /**
     * Stays null until prepare runs, which build() does before returning the Alerter.
     */
    private AlertAction pendingAction;
    private Activity activity;

    public Alerter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Every argument is captured in the action, so show() uses the values given at build time.
     * DIALOG and SCROLL_DIALOG differ in layout, FAQ support and cancel routing. NO_ALERTER, and
     * any type not listed, gets an action that does nothing.
     */
    private void prepare(AlertType alertType,
                         final String message,
                         final String positiveText,
                         final DialogInterface.OnClickListener positiveListener,
                         final String negativeText,
                         final DialogInterface.OnClickListener negativeListener,
                         final String faqUrl,
                         final boolean cancelable) {
        switch (alertType) {
            case DIALOG:
                pendingAction = new AlertAction() {
                    @Override
                    public void execute() {
                        showDialog(message, positiveText, positiveListener, negativeText, negativeListener, faqUrl, cancelable);
                    }
                };
                break;
            case SCROLL_DIALOG:
                pendingAction = new AlertAction() {
                    @Override
                    public void execute() {
                        showScrollDialog(message, positiveText, positiveListener, negativeText, negativeListener, cancelable);
                    }
                };
                break;
            case TOAST:
                pendingAction = new AlertAction() {
                    @Override
                    public void execute() {
                        // A null or empty message shows nothing, and a finishing activity is
                        // skipped so no bar is attached to it.
                        if (null == message || message.equals("")) {
                            return;
                        }

                        if (activity instanceof Activity && !activity.isFinishing()) {
                            // The bar for this activity is reused, so a toast raised while another
                            // is visible waits in its queue.
                            MessageBar.getInstance(activity).show(message);
                        }
                    }
                };
                break;
            case NO_ALERTER:
            default:
                pendingAction = new AlertAction() {
                    @Override
                    public void execute() {
                    }
                };
                break;
        }
    }

    /**
     * Builds and shows a plain dialog first, then swaps in the custom layout and wires it; the
     * layout's views only exist after setContentView, which runs only when show() succeeded. A
     * null or empty message shows nothing.
     */
    private void showDialog(final String message, final String positiveText, final DialogInterface.OnClickListener positiveListener, final String negativeText, final DialogInterface.OnClickListener negativeListener, final String faqUrl, boolean cancelable) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        // When cancel is enabled, a cancel goes to the negative listener if negative text is
        // non-empty, otherwise to the positive listener if positive text is non-empty. For
        // example, confirmDialog sets only a positive button and cancel on, so cancelling calls
        // its listener with BUTTON_POSITIVE.
        builder.setOnCancelListener(cancelable ? new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!TextUtils.isEmpty(negativeText)) {
                    if (negativeListener == null) {
                        return;
                    }
                    negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                } else if (TextUtils.isEmpty(negativeText) && !TextUtils.isEmpty(positiveText)) {
                    if (positiveListener == null) {
                        return;
                    }
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        } : null);
        final AlertDialog dialog = builder.create();
        // Touching outside never closes the dialog, even when it is cancelable.
        dialog.setCanceledOnTouchOutside(false);
        // setNotFocusable is applied before show(), and clearNotFocusable runs only after the
        // layout, background and immersive UI are set, so these calls bracket that setup.
        WindowUtil.setNotFocusable(dialog.getWindow());
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logger.logError(e);
            return;
        }

        dialog.setContentView(R.layout.netease_mpay_oversea__login_alert_dialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        WindowUtil.setImmersiveUi(dialog.getWindow());
        WindowUtil.clearNotFocusable(dialog.getWindow());

        TextView messageView = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        messageView.setText(message);

        View faqPlaceHolder = dialog.findViewById(R.id.netease_mpay_oversea__faq_icon_place_holder);
        View faqIcon = dialog.findViewById(R.id.netease_mpay_oversea__faq_icon);
        // Without a FAQ link the placeholder takes the icon's place; with one, the icon opens the
        // link in WebLoginUi with the current game id.
        if (TextUtils.isEmpty(faqUrl)) {
            faqPlaceHolder.setVisibility(View.VISIBLE);
            faqIcon.setVisibility(View.GONE);
        } else {
            faqPlaceHolder.setVisibility(View.GONE);
            faqIcon.setVisibility(View.VISIBLE);
            faqIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebLoginUi.start2(activity, new TransmissionData.WebData(SdkManager.getInstance().getGameId(), faqUrl));
                }
            });
        }
        View buttonDivider = dialog.findViewById(R.id.netease_mpay_oversea__button_divider);
        TextView positiveButton = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        // A button is hidden only for null text: an empty string still shows an empty button,
        // unlike the cancel routing above, which treats empty text as absent. Hiding either button
        // also hides the divider. A click runs the listener, if set, then dismisses.
        if (null != positiveText) {
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != positiveListener) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }

        TextView negativeButton = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        if (null != negativeText) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != negativeListener) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as showDialog with the scroll layout and no FAQ icon. A cancel calls only the
     * negative listener, whatever button texts are set; scrollDialog turns cancel off, so this
     * path is reached only through the builder.
     */
    private void showScrollDialog(final String message, final String positiveText, final DialogInterface.OnClickListener positiveListener, final String negativeText, final DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(cancelable ? new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (negativeListener == null) {
                    return;
                }
                negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        } : null);
        final AlertDialog dialog = builder.create();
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

        dialog.setContentView(R.layout.netease_mpay_oversea__login_alert_scroll_dialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        WindowUtil.setImmersiveUi(dialog.getWindow());
        WindowUtil.clearNotFocusable(dialog.getWindow());

        TextView messageView = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        messageView.setText(message);

        View buttonDivider = dialog.findViewById(R.id.netease_mpay_oversea__button_divider);
        TextView positiveButton = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        if (null != positiveText) {
            positiveButton.setText(positiveText);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != positiveListener) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }

        TextView negativeButton = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        if (null != negativeText) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != negativeListener) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
            buttonDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Each call runs the prepared action again, so a dialog or toast is shown every time.
     */
    public void show() {
        pendingAction.execute();
    }

    /**
     * Called by fromLoginError's alerts when the user confirms, and at once when no dialog will
     * appear.
     */
    public interface DialogButtonCallback {
        void onClick();
    }

    /**
     * With the defaults, the alert is of type NO_ALERTER and not cancelable, so show() does
     * nothing until a type is set.
     */
    public static class AlertDialogBuilder {
        private Activity activity;
        private AlertType alerterType = AlertType.NO_ALERTER;
        private String message;
        private String positiveText;
        private String negativeText;
        private String faqUrl;
        private boolean cancelable = false;

        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public AlertDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        /**
         * A null error is replaced by a new LoginError. The alert is cancelable with only a
         * positive button, so cancelling also runs the callback through the positive listener, as
         * showDialog routes it.
         */
        public static Alerter fromLoginError(Activity activity, LoginError loginError, final DialogButtonCallback callback) {
            if (null == loginError) {
                loginError = new LoginError();
            }

            // No dialog appears for NO_ALERTER, for TOAST, or for an empty message, which
            // showDialog ignores, so the callback runs here at once. For a TOAST with text, the
            // callback runs now and the toast appears only when show() is called.
            if (AlertType.NO_ALERTER == loginError.alerter
                    || AlertType.TOAST == loginError.alerter
                    || TextUtils.isEmpty(loginError.message)) {
                if (null != callback) {
                    callback.onClick();
                }
            }

            // The error's title field is used as the FAQ link, so a non-empty title shows the FAQ
            // icon.
            AlertDialogBuilder builder = new AlertDialogBuilder(activity)
                    .setPositiveText(AndroidUtils.getString(activity, R.string.netease_mpay_oversea__confirm_sure))
                    .setCompleteCallback(callback)
                    .setCancelable(true)
                    .setMessage(loginError.message)
                    .setAlerterType(loginError.alerter)
                    .setFaqUrl(loginError.title);

            return builder.build();
        }

        /**
         * Only the message and the TOAST type matter here; the toast action ignores buttons and
         * cancel settings.
         */
        public static Alerter toast(Activity activity, String message) {
            AlertDialogBuilder builder = new AlertDialogBuilder(activity)
                    .setMessage(message)
                    .setAlerterType(AlertType.TOAST);
            return builder.build();
        }

        /**
         * One confirm button and no cancel, so the button is the only way to close it.
         */
        public static Alerter scrollDialog(Activity activity, String message, String confirmText, DialogInterface.OnClickListener onClickListener) {
            AlertDialogBuilder builder = new AlertDialogBuilder(activity)
                    .setMessage(message)
                    .setPositiveText(confirmText)
                    .setPositiveListener(onClickListener)
                    .setAlerterType(AlertType.SCROLL_DIALOG)
                    .setCancelable(false);
            return builder.build();
        }

        /**
         * Two buttons plus an optional FAQ link, not cancelable.
         */
        public static Alerter dialog(Activity activity, String message, String okText, DialogInterface.OnClickListener okListener, String noText, DialogInterface.OnClickListener noListener, String faqUrl) {
            return dialog(activity, message,
                    okText, okListener, noText, noListener, faqUrl, false);
        }

        /**
         * The given text and listener fill the positive slot with no negative button; cancel is
         * enabled, so cancelling also calls cancelListener.
         */
        public static Alerter confirmDialog(Activity activity, String message, String cancelText, DialogInterface.OnClickListener cancelListener) {
            return dialog(activity, message,
                    cancelText, cancelListener, null, null, null, true);
        }

        /**
         * Like dialog but cancelable: a cancel calls noListener when noText is non-empty,
         * otherwise okListener.
         */
        public static Alerter confirmDialogWithOptions(Activity activity, String message, String okText, DialogInterface.OnClickListener okListener, String noText, DialogInterface.OnClickListener noListener, String faqUrl) {
            return dialog(activity, message,
                    okText, okListener, noText, noListener, faqUrl, true);
        }

        /**
         * Passes cancelable false, so cancelling does not close it; only its single button does.
         */
        public static Alerter cancellableDialog(Activity activity, String message, String okText, DialogInterface.OnClickListener okListener) {
            return dialog(activity, message,
                    okText, okListener, null, null, null, false);
        }

        /**
         * Shared by the public dialog factories; always uses the DIALOG type.
         */
        private static Alerter dialog(Activity activity, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener, String faqUrl, boolean cancelable) {
            Alerter.AlertDialogBuilder builder = new AlertDialogBuilder(activity)
                    .setMessage(message)
                    .setPositiveText(positiveText)
                    .setPositiveListener(positiveListener)
                    .setNegativeText(negativeText)
                    .setNegativeListener(negativeListener)
                    .setFaqUrl(faqUrl)
                    .setAlerterType(AlertType.DIALOG)
                    .setCancelable(cancelable);
            return builder.build();
        }

        public AlertDialogBuilder setNegativeListener(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        public AlertDialogBuilder setAlerterType(AlertType alerterType) {
            this.alerterType = alerterType;
            return this;
        }

        /**
         * Replaces any earlier positive listener, and a later setPositiveListener replaces this
         * one, so the order of calls decides which runs. A null callback makes the button only
         * dismiss.
         */
        public AlertDialogBuilder setCompleteCallback(final DialogButtonCallback callback) {
            setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != callback) {
                        callback.onClick();
                    }
                }
            });
            return this;
        }

        public AlertDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call creates a new Alerter with the builder's current values.
         */
        public Alerter build() {
            Alerter alerter = new Alerter(activity);
            alerter.prepare(alerterType, message, positiveText, positiveListener, negativeText, negativeListener, faqUrl, cancelable);
            return alerter;
        }

        public AlertDialogBuilder setPositiveListener(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        public AlertDialogBuilder setPositiveText(String text) {
            this.positiveText = text;
            return this;
        }

        public AlertDialogBuilder setNegativeText(String text) {
            this.negativeText = text;
            return this;
        }

        public AlertDialogBuilder setFaqUrl(String faqUrl) {
            this.faqUrl = faqUrl;
            return this;
        }
    }

    /**
     * Work built by prepare and run by show().
     */
    public interface AlertAction {
        void execute();
    }
}
