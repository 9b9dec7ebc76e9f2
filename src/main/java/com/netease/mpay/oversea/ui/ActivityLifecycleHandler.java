/*
 * Abstract base for objects that receive an Activity's lifecycle, result, permission and
 * configuration callbacks; subclasses implement each abstract method, while back press, save and
 * restore have defaults.
 */
package com.netease.mpay.oversea.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

abstract public class ActivityLifecycleHandler {
    abstract public void onCreate(Bundle savedInstanceState);

    abstract public void onStart();

    abstract public void onResume();

    abstract public void onPause();

    abstract public void onStop();

    abstract public void onRestart();

    abstract public void onDestroy();

    abstract public void onActivityResult(int requestCode, int resultCode, Intent data);

    abstract public void onRequestPermissionsResult(int requestCode,
                                                    String[] permissions,
                                                    int[] grantResults);

    abstract public void onConfigurationChanged(Configuration newConfig);

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Save and restore do nothing by default.
     */
    public void onSaveInstanceState(Bundle outState) {

    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }
}
