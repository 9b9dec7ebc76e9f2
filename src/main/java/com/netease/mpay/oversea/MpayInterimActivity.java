package com.netease.mpay.oversea;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.netease.mpay.oversea.ui.ActivityLifecycleHandler;
import com.netease.mpay.oversea.ui.DmmLoginHandler;
import com.netease.mpay.oversea.ui.StoragePermissionPage;

/**
 * The transparent host of the steps that show no page of their own: the DMM login (launch type
 * 14) and the storage permission request (20).
 */
public class MpayInterimActivity extends MpayActivity {
    @Override
    protected ActivityLifecycleHandler createHandler(@NonNull Intent intent) {
        int launchType = intent.getIntExtra("launch_type", -1);
        if (launchType == 14) {
            return new DmmLoginHandler(this, pageData(intent));
        } else if (launchType == 20) {
            return new StoragePermissionPage(this);
        }
        return super.createHandler(intent);
    }
}
