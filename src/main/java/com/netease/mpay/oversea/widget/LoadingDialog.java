/*
 * A full-screen loading dialog that callers build through the static factories and then open or
 * close with showSafely and dismissSafely. Those two skip redundant calls and log errors instead
 * of throwing. The show override wraps the platform show with WindowUtil's focus and immersive-UI
 * helpers.
 */
package com.netease.mpay.oversea.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.DialogController;
import com.netease.mpay.oversea.util.Logger;

public class LoadingDialog extends Dialog implements DialogController {
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog create(Context context, boolean cancelable) {
        return createWithCancelListener(context,cancelable,null);
    }

    public static LoadingDialog createWithCancelListener( Context context,boolean cancelable ,DialogInterface.OnCancelListener cancelListener){
        LoadingDialog loadingDialog = new LoadingDialog(context,R.style.NeteaseMpay_Login_ProgressDialog);
        loadingDialog.setCancelable(cancelable);
        // The listener is attached only when the dialog is cancelable; for a non-cancelable dialog
        // it is dropped.
        if(cancelListener!=null && cancelable){
            loadingDialog.setOnCancelListener(cancelListener);
        }
        return loadingDialog;
    }

    @Override
    public void showSafely() {
        // Repeat calls while the dialog is visible do nothing, and exceptions from show are logged
        // instead of thrown.
        if (!isShowing()) {
            try {
                show();
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    public void dismissSafely() {
        if (isShowing()) {
            try {
                dismiss();
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setImmersiveUi(getWindow());
        setContentView(R.layout.netease_mpay_oversea__loading_layout);
    }

    @Override
    public void show() {
        // The window is made unfocusable while it is added, immersive flags are applied to the
        // attached decor view, and only then is focus allowed back.
        WindowUtil.setNotFocusable(getWindow());
        super.show();
        WindowUtil.setImmersiveUi(getWindow());
        WindowUtil.clearNotFocusable(getWindow());
    }
}
