/*
 * Abstract lifecycle hooks that a host activity hands to a delegate; only onCallbackResult has a
 * default body, and that body does nothing.
 */
package com.netease.mpay.oversea.ui;

import android.content.Intent;

public abstract class ActivityDelegate {
    public abstract void onActivityResult(int i, int i2, Intent intent);

    public abstract void onCreate();

    public void onCallbackResult(boolean z) {
    }

    public abstract void onDestroy();

    public abstract void onStart();
}
