package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * The engine's platform helper: holds the callbacks through which MessiahNativeActivity and VideoPlayer
 * answer the engine, the light level, the screen's cut-out insets, and starts the video player.
 */
public class Platform {
    public static Platform instance;
    /**
     * Static and shared: each new Platform replaces it, and playVideo fails on null until one is
     * built.
     */
    private static Activity m_activity;
    /**
     * 0 until the first reading arrives through setIlluminance.
     */
    private static float illuminance;

    public Platform(Activity activity) {
        m_activity = activity;
    }

    public void initialize() {
        instance = this;
        NativeRegisterClass();
    }

    /** Ambient light in lux, from the light sensor. */
    public void setIlluminance(float lux) {
        illuminance = lux;
    }

    public static float getIlluminance() {
        return illuminance;
    }

    /** Left and right cut-out insets of the screen, 0 where there is none. */
    public Rect getSafeInsetLeftRight() {
        Rect rect = new Rect();
        // DisplayCutout exists only from Android P; below it both insets stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null while the view is not attached; that also leaves both
            // insets at 0.
            WindowInsets insets = m_activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                rect.left = cutout.getSafeInsetLeft();
                rect.right = cutout.getSafeInsetRight();
            }
        }
        return rect;
    }

    /**
     * Plays a video full screen (VideoPlayer); OnVideoPlayEnd(path) follows. scaleMode 1 keeps the aspect
     * ratio; controlMode 1 stops on a tap, 0x63 shows a skip button; inAsset reads the path from the assets.
     */
    public static void playVideo(String path, int scaleMode, int controlMode, boolean inAsset) {
        // VideoPlayer reads these extras by the same names.
        Intent intent = new Intent(m_activity, VideoPlayer.class);
        intent.putExtra("videoPath", path);
        intent.putExtra("videoScaleMode", scaleMode);
        intent.putExtra("videoControlMode", controlMode);
        intent.putExtra("inAsset", inAsset);
        m_activity.startActivity(intent);
    }

    public static native void NativeRegisterClass();
    public static native void SetScreenOrientation(int orientation);
    public static native void OnFileUnzipped(String name, boolean success);
    public static native void OnRequestPermissionsResult(String permission, int result);
    public static native void OnPatcherRepair();
    public static native void OnPatcherAlert(int confirmed);
    public static native void OnVideoPlayEnd(String path);
}
