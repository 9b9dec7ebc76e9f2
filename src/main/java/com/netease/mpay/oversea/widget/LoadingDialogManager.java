/*
 * Keeps at most one loading dialog on screen through one process-wide instance. Each show
 * dismisses the current dialog before showing the new one, and dismiss clears the reference. Both
 * public show overloads build the dialog and hand it to the synchronized private show, so a show
 * and a dismiss from different threads don't interleave.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The one loading dialog the SDK shows at a time.
 */
public class LoadingDialogManager {
    private static final LoadingDialogManager instance = new LoadingDialogManager();
    private LoadingDialog dialog;

    public static LoadingDialogManager getInstance() {
        return instance;
    }

    public void show(Activity activity) {
        show(LoadingDialog.create(activity, false), activity);
    }

    /**
     * A dialog the user can cancel.
     */
    public void show(Activity activity, DialogInterface.OnCancelListener listener) {
        show(LoadingDialog.createWithCancelListener(activity, true, listener), activity);
    }

    private synchronized void show(LoadingDialog next, Activity activity) {
        dismiss();
        // A null or finishing activity leaves no dialog at all, since the old one was already
        // dismissed above.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = next;
        dialog.showSafely();
    }

    public synchronized void dismiss() {
        if (dialog != null) {
            dialog.dismissSafely();
            dialog = null;
        }
    }
}
