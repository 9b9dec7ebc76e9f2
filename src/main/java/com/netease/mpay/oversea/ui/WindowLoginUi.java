/*
 * Passes activity lifecycle events to an optional ActivityDelegate set through setDelegate.
 * Results, resume, pause, destroy and callback results reach the delegate, and each forward is
 * skipped while no delegate is set. The remaining lifecycle callbacks are empty overrides.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class WindowLoginUi extends ActivityLifecycleHandler {
    protected final Activity activity;
    protected ActivityDelegate delegate;
    protected LoginResultDispatcher helper;

    public WindowLoginUi(Activity activity) {
        this.activity = activity;
        this.helper = new LoginResultDispatcher(this.activity);
    }

    /**
     * Finishes only when the activity exists and isn't already finishing, so repeated calls do
     * nothing extra.
     */
    public void finishActivity() {
        if (this.activity != null && !this.activity.isFinishing()) {
            this.activity.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.delegate != null) {
            this.delegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Can be set at any point; events that arrived before it are not passed on later.
     */
    public void setDelegate(ActivityDelegate delegate) {
        this.delegate = delegate;
    }

    public void onCallbackResult(boolean isSuccess) {
        if (this.delegate != null) {
            this.delegate.onCallbackResult(isSuccess);
        }
    }

    @Override
    public void onStart() {
    }

    /**
     * The delegate's onCreate runs at each resume and its onStart at each pause.
     */
    @Override
    public void onResume() {
        if (this.delegate != null) {
            this.delegate.onCreate();
        }
    }

    @Override
    public void onPause() {
        if (this.delegate != null) {
            this.delegate.onStart();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
        // Destroy is forwarded with no other cleanup, and the delegate reference stays set.
        if (this.delegate != null) {
            this.delegate.onDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
