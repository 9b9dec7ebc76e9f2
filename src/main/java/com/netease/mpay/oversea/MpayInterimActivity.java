/*
 * onCreate picks a lifecycle handler from the intent's launch_type, and the activity then forwards
 * its callbacks, results and back presses to it. Type 14 builds the DMM login handler from the
 * page data in the intent; type 20 builds the storage permission page. Any other value, including
 * a missing extra read as -1, finishes at once with no handler. onDestroy still runs after that
 * early finish, which is why each callback checks for null.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.ui.ActivityLifecycleHandler;
import com.netease.mpay.oversea.ui.DmmLoginHandler;
import com.netease.mpay.oversea.ui.StoragePermissionPage;
import com.netease.mpay.oversea.util.AndroidUtils;

/**
 * The transparent host of the steps that show no page of their own: the DMM login (launch type
 * 14) and the storage permission request (20). A plain activity, as the DMM SDK asks for its
 * login's result with a request code wider than a FragmentActivity accepts.
 */
public class MpayInterimActivity extends Activity {
    private ActivityLifecycleHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidUtils.updateActivityLocale(this);
        int launchType = getIntent().getIntExtra("launch_type", -1);
        if (launchType == 14) {
            handler = new DmmLoginHandler(this, MpayActivity.pageData(getIntent()));
        } else if (launchType == 20) {
            handler = new StoragePermissionPage(this);
        } else {
            finish();
            return;
        }
        // The handler is created only after the type is known, and it gets the same saved state,
        // so a recreated activity's handler sees it.
        handler.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (handler != null) {
            handler.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
            handler.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class runs first; the handler then gets the unchanged request code, result code
        // and data.
        super.onActivityResult(requestCode, resultCode, data);
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (handler != null) {
            handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when there is no handler or the handler returns false,
        // meaning it did not use the press.
        if (handler == null || !handler.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
