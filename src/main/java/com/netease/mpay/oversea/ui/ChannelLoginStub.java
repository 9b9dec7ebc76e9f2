package com.netease.mpay.oversea.ui;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.netease.mpay.oversea.MpayActivity;

/**
 * Hosts the login home on its own, once the skin it waited for has loaded.
 */
public class ChannelLoginStub extends MpayActivity {
    @Override
    protected ActivityLifecycleHandler createHandler(@NonNull Intent intent) {
        return new ChannelLoginActivity(this);
    }
}
