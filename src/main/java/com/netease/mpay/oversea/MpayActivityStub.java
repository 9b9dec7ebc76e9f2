/*
 * Lets SDK screens run inside one declared activity. startStub writes the delegate's class name
 * into the intent and starts the stub for a result. onCreate builds that class by reflection,
 * gives it the activity and then forwards each lifecycle call. If the class can't be loaded or
 * built, the error is logged and the activity finishes, so every forwarding method skips a null
 * delegate.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.mpay.oversea.util.Logger;

/**
 * A plain activity that runs the ActivityDelegate named in its intent and hands it its lifecycle.
 */
public class MpayActivityStub extends Activity {
    private ActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // This needs a public no-argument constructor. A missing extra makes forName throw on
            // null, which the catch also handles.
            delegate = (ActivityDelegate) Class.forName(getIntent().getStringExtra("delegate")).newInstance();
        } catch (Exception e) {
            Logger.logError(e);
            finish();
            return;
        }
        // activity is set before create, so the delegate can already use it while it is being
        // created.
        delegate.activity = this;
        delegate.create(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (delegate != null) {
            delegate.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (delegate != null) {
            delegate.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (delegate != null) {
            delegate.saveState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (delegate != null) {
            delegate.release();
        }
    }

    @Override
    public void onBackPressed() {
        // With a delegate, back never reaches the activity. The default handleBackPressed does
        // nothing, so the stub stays open unless the delegate finishes it.
        if (delegate != null) {
            delegate.handleBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (delegate != null) {
            delegate.handleWindowFocus(hasFocus);
        }
    }

    public static abstract class ActivityDelegate {
        protected Activity activity;

        public void create(Bundle savedInstanceState) {
        }

        public void resume() {
        }

        public void pause() {
        }

        public void saveState(Bundle outState) {
        }

        public void release() {
        }

        public void handleBackPressed() {
        }

        public void handleWindowFocus(boolean hasFocus) {
        }

        /**
         * Starts the stub activity running the given delegate.
         */
        protected static void startStub(Activity activity, Class<? extends ActivityDelegate> delegate, Intent intent, int requestCode) {
            // This overwrites any component the caller set, so the intent always targets the stub.
            intent.setClass(activity, MpayActivityStub.class);
            intent.putExtra("delegate", delegate.getName());
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
