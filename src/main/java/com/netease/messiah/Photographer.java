/*
 * Forwards camera preview frames to native code and drives the camera from public calls.
 * initialize publishes the instance, registers with native code and creates the camera loader. The
 * loader's frame listener passes each frame's bytes, size and current camera orientation to
 * NativeOnPreviewFrame. start, stop and switchFace post runnables to the UI thread. Those
 * runnables and the lifecycle hooks share static state, so initialize must come before any of
 * them.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

import com.netease.messiah.camera.Camera2Loader;
import com.netease.messiah.camera.CameraLoader;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class Photographer {
    public static Photographer instance;
    private Activity mActivity;
    private static CameraLoader mCameraLoader;
    /**
     * True from start until a stop runnable runs; onPause and onResume touch the camera only while
     * it is set.
     */
    private static boolean mPreviewing;
    private static int mWidth;
    private static int mHeight;
    private static boolean mFacingFront;

    public static Photographer getInstance() {
        if(instance==null) {
            Log.e("Messiah Photographer", "instance is null");
        }
        return instance;
    }

    static {
        System.loadLibrary("Game");
    }

    public static native void NativeRegisterClass();
    public static native void NativeOnPreviewFrame(byte[] data, int width, int height, int orientation);

    public Photographer(Activity activity) {
        mActivity = activity;
    }

    public void initialize() {
        instance = this;
        NativeRegisterClass();
        mCameraLoader = new Camera2Loader(mActivity);

        mCameraLoader.setOnPreviewFrameListener(new Function3<byte[], Integer, Integer, Unit>() {

            @Override
            public Unit invoke(byte[] data, Integer width, Integer height) {
                NativeOnPreviewFrame(data, width, height, mCameraLoader.getCameraOrientation());
                return null;
            }
        });
    }

    public void start(boolean front, int width, int height) {
        mWidth = width;
        mHeight = height;
        // Set before the posted runnable runs, so an onResume in between already resumes with the
        // new size.
        mPreviewing = true;
        mActivity.runOnUiThread(new StartCameraRunnable(front));
    }

    public void stop() {
        mActivity.runOnUiThread(new StopCameraRunnable());
    }

    public void switchFace() {
        mActivity.runOnUiThread(new SwitchFaceRunnable());
    }

    public void onPause() {
        if (mPreviewing) mCameraLoader.onPause();
    }

    public void onResume() {
        if (mPreviewing) mCameraLoader.onResume(mWidth, mHeight);
    }

    public static class StartCameraRunnable implements Runnable {
        boolean _front;
        public StartCameraRunnable(boolean front) {
            _front = front;
        }
        @Override
        public void run() {
            // mFacingFront starts false, so a first start with front true changes the loader's
            // facing, while false makes no facing call.
            if (_front != mFacingFront) {
                mCameraLoader.setFacingFront(_front);
                mFacingFront = _front;
            }
            mPreviewing = true;
            mCameraLoader.onResume(mWidth, mHeight);
        }
    }

    public static class StopCameraRunnable implements Runnable {
        @Override
        public void run() {
            mPreviewing = false;
            mCameraLoader.onPause();
        }
    }

    public static class SwitchFaceRunnable implements Runnable {
        @Override
        public void run() {
            // Does nothing with a single camera; otherwise the tracked facing flips along with the
            // switch.
            if (!mCameraLoader.hasMultipleCamera()) return;
            mFacingFront = !mFacingFront;
            mCameraLoader.switchCamera();
        }
    }
}
