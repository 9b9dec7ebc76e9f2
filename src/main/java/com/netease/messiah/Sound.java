package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's helper for sound (played by the engine through fmod): registered with the engine at start; the engine drives the rest.
 */
public class Sound {
    public static Sound instance;

    /**
     * The activity is not kept; the constructor does nothing.
     */
    public Sound(Activity activity) {
    }

    public void initialize() {
        // instance is set before the engine is told of the class.
        instance = this;
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
