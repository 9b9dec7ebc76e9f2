package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's helper for voice recording: registered with the engine at start; the engine drives the rest.
 */
public class Record {
    public static Record instance;

    /**
     * The activity is not kept; the constructor does nothing.
     */
    public Record(Activity activity) {
    }

    public void initialize() {
        // instance is set before the engine is told of the class.
        instance = this;
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
