package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's helper for notifications: registered with the engine at start; the engine drives the rest.
 */
public class Push {
    public static Push instance;

    /**
     * The activity is not kept; the constructor does nothing.
     */
    public Push(Activity activity) {
    }

    public void initialize() {
        // instance is set before the engine is told of the class.
        instance = this;
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
