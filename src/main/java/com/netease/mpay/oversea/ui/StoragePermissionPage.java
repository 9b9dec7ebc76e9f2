/*
 * Asks for external storage write permission in a dedicated activity and reports the outcome to a
 * callback the caller supplies. start parks the callback in a static map under its hash code and
 * sends that key, plus any game id, in the intent. onCreate takes the callback back out of the map
 * and shows an explanation dialog; its confirm button enables and saves the account info setting
 * before the system request. handlePermissionResult reports a grant, offers one rationale retry,
 * or reports a refusal, and then finishes. retryEnabled is kept across state saves and makes
 * onStop report the real permission state after a retry.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.netease.mpay.oversea.MpayActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.storage.AccountInfoTask;
import com.netease.mpay.oversea.storage.model.AccountInfo3;
import com.netease.mpay.oversea.widget.Alerter;

public class StoragePermissionPage extends WindowLoginUi {
    // Callbacks cannot be put into an Intent, so they are kept here keyed by hash code.
    private static SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();
    /**
     * Null when start got no callback or the key was not found in the map.
     */
    private PermissionCallback callback;
    private String gameId;
    /**
     * Set once the rationale dialog has re-requested, so that dialog is offered at most once and
     * onStop takes over reporting.
     */
    private boolean retryEnabled = false;

    public interface PermissionCallback {
        void onResult(boolean z);
    }

    public StoragePermissionPage(Activity activity) {
        super(activity);
    }

    private void requestStoragePermission() {
        // Request code 101 is the one handlePermissionResult matches; any other code is reported
        // as a refusal.
        ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
    }

    private void handlePermissionResult(int i, int[] iArr) {
        if (i == 101) {
            // Granted means the first result equals 0, which is PackageManager.PERMISSION_GRANTED.
            if (iArr != null && iArr.length > 0 && iArr[0] == 0) {
                PermissionCallback permissionCallback = this.callback;
                if (permissionCallback != null) {
                    permissionCallback.onResult(true);
                }
            } else if (!this.retryEnabled && SdkManager.getInstance().isLogEnabled() && ActivityCompat.shouldShowRequestPermissionRationale(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog appears only before any retry, only when logging is
                // enabled, and only when the system says a rationale should be shown. Its positive
                // button asks again and marks the retry; its negative button reports false and
                // finishes.
                Alerter.AlertDialogBuilder.dialog(this.activity, this.activity.getString(R.string.netease_mpay_oversea__permission_rationale), this.activity.getString(R.string.netease_mpay_oversea__permission_granted), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        StoragePermissionPage.this.requestStoragePermission();
                        StoragePermissionPage.this.retryEnabled = true;
                    }
                }, this.activity.getString(R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                        PermissionCallback permissionCallback2 = StoragePermissionPage.this.callback;
                        if (permissionCallback2 != null) {
                            permissionCallback2.onResult(false);
                        }
                        StoragePermissionPage.this.activity.finish();
                    }
                }, null).show();
                // Returning here skips the finish below, so the activity stays open under the
                // dialog.
                return;
            } else {
                // A refusal without the rationale dialog shows a long toast, reports false and
                // then finishes below.
                Toast.makeText(this.activity, AndroidUtils.getString(this.activity, R.string.netease_mpay_oversea__permission_rationale), 1).show();
                PermissionCallback permissionCallback2 = this.callback;
                if (permissionCallback2 != null) {
                    permissionCallback2.onResult(false);
                }
            }
        } else {
            PermissionCallback permissionCallback3 = this.callback;
            if (permissionCallback3 != null) {
                permissionCallback3.onResult(false);
            }
        }
        this.activity.finish();
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        handlePermissionResult(i, iArr);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Restores retryEnabled after the activity is recreated, so a retry in progress is not
        // offered again.
        if (bundle != null) {
            this.retryEnabled = bundle.getBoolean("RETRY_SETTING", false);
        }
        Intent intent = this.activity.getIntent();
        int intExtra = intent.getIntExtra("callback_id", -1);
        // A key of -1 means no callback was passed. The entry is removed once taken, so each
        // parked callback is handed out once and the static map does not hold it afterward.
        if (intExtra != -1) {
            this.callback = pendingCallbacks.get(intExtra);
            pendingCallbacks.remove(intExtra);
        }
        this.gameId = intent.getStringExtra("game_id");
        Alerter.AlertDialogBuilder.cancellableDialog(this.activity, this.activity.getString(R.string.netease_mpay_oversea__permission_rationale), this.activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Loads the account info for the game id, copies the current debug setting into
                // it, sets enabled to true, saves it, mirrors enabled into the auto-login setting,
                // and only then asks for the permission.
                AccountInfoTask accountInfoTask = new AccountInfoTask(StoragePermissionPage.this.activity, StoragePermissionPage.this.gameId);
                AccountInfo3 load = accountInfoTask.load();
                load.debug = SdkManager.getSettings().debug;
                load.enabled = true;
                accountInfoTask.save(load);
                SdkManager.getSettings().autoLoginEnabled = load.enabled;
                StoragePermissionPage.this.requestStoragePermission();
            }
        }).show();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle == null) {
            return;
        }
        bundle.putBoolean("RETRY_SETTING", this.retryEnabled);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        if (bundle == null) {
            return;
        }
        this.retryEnabled = bundle.getBoolean("RETRY_SETTING", false);
    }

    @Override
    public void onStop() {
        // After a retry, leaving the screen reports whether the permission is actually held rather
        // than waiting for a result callback, then finishes.
        if (this.retryEnabled) {
            PermissionCallback permissionCallback = this.callback;
            if (permissionCallback != null) {
                permissionCallback.onResult(AndroidUtils.hasPermission(this.activity, "android.permission.WRITE_EXTERNAL_STORAGE"));
            }
            this.activity.finish();
        }
    }

    public static void start(Activity activity, String str, PermissionCallback permissionCallback) {
        Intent intent = new Intent();
        // The game id is added only when non-empty, so onCreate reads null otherwise.
        if (!TextUtils.isEmpty(str)) {
            intent.putExtra("game_id", str);
        }
        if (permissionCallback != null) {
            // The callback's hash code is both the map key and the intent extra that onCreate uses
            // to find it again.
            pendingCallbacks.put(permissionCallback.hashCode(), permissionCallback);
            intent.putExtra("callback_id", permissionCallback.hashCode());
        }
        MpayActivity.launchPermission(activity, intent);
    }
}
