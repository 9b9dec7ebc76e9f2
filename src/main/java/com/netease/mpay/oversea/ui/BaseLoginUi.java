/*
 * Reads the login payload from the hosting activity's intent when the activity is created. If the
 * payload is there, it runs the two subclass hooks in order, onLoginDataReady then onUiReady. If
 * the payload can't be read, it sends a close-view result through the dispatcher instead, and
 * neither hook runs. Every other lifecycle callback is an empty override for subclasses to fill.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.mpay.oversea.util.Logger;

public class BaseLoginUi extends ActivityLifecycleHandler {
    protected final Activity activity;
    /**
     * Built in the constructor around the same activity; onCreate uses it to report a close when
     * no payload arrives.
     */
    protected LoginResultDispatcher helper;
    protected TransmissionData.LoginDataWithUI loginData;

    protected void onLoginDataReady() {
    }

    public BaseLoginUi(Activity activity) {
        this.activity = activity;
        this.helper = new LoginResultDispatcher(this.activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = this.activity.getIntent();
        try {
            // The payload sits under key "data" inside a bundle extra that is also keyed "data". A
            // missing extra throws here, and the catch lets that case reach the null check below.
            this.loginData = (TransmissionData.LoginDataWithUI) intent.getBundleExtra("data").getParcelable("data");
        } catch (Exception e) {
            Logger.logError(e);
        }
        if (this.loginData == null) {
            LoginResultDispatcher.CloseViewResult result = new LoginResultDispatcher.CloseViewResult();
            this.helper.dispatchResult(result, null);
            return;
        }
        onLoginDataReady();
        onUiReady();
    }

    public void onUiReady() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
