/*
 * Singleton base for camera access: getInstance picks a Camera1Interface or Camera2Interface
 * subclass by API level and makes sure the native engine library is loaded. The base class records
 * the requested size, focus mode and timing in startCamera and resets frame timing in stopCamera.
 * It gives neutral defaults (0.0 or no-op) for exposure, ISO, aperture and focus hooks, which
 * subclasses may override. Camera events reach native code through the protected native callbacks,
 * and takePicture encodes a frame to JPEG on a background thread before reporting the result the
 * same way.
 */
package com.netease.insightar.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.netease.insightar.utils.DeviceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * com.netease.insightar.input.CameraInterface
 * <p>InsightAR项目
 * 获取摄像头信息并操作摄像头开关及其他一些与拍照摄像有关操作的接口类
 */

public class CameraInterface {
    static String logTag;
    static final int frameBufferSize = 8 * 7;

    static final int STATE_IDLE = 0;
    static final int STATE_ACTIVE = 1;

    /**
     * 相机工作状态声明
     */
    public static int CAMERA_NOT_OPEND = 0;
    public static int CAMERA_OPENING = 1;
    public static int CAMERA_OPENNED = 2;
    public static int CAMERA_CLOSED = 3;

    /**
     * 作为单例实现,需要设置Camera对象以及对应状态
     */
    private static CameraInterface instance;

    double frameTimestamp = 0;
    double lastTimestamp = 0;
    private double startTimeSec;
    int frameIndex = 0;

    int width;  // 相机分辨率宽度
    int height; // 相机分辨率高度
    float fovX; // 对应相机视场角
    int imagePixelFormat;   // 相机图像格式
    int focusMode = 1;  // 0 for auto, 1 for fixed
    int orientation = 3;    // 相机方向
    boolean opened = false; // 相机是否开启？
    /**
     * Holds one of the CAMERA_* codes; isCameraWorking returns it unchanged, so callers compare it
     * against those constants rather than treat it as a boolean.
     */
    protected int cameraState = CAMERA_NOT_OPEND;

    public float getCameraFPS() {
        long currentTime = System.currentTimeMillis();
        // Average frame rate since startCamera: frameCount divided by the seconds elapsed since
        // startTimeSec, e.g. 300 frames after 10 s gives 30.0.
        return (float) (frameCount / (currentTime / 1000.0 - startTimeSec));
    }

    int frameCount = 0;

    /**
     * 获取CameraInterface唯一实例
     *
     * @return CameraInterface本身
     */
    public static CameraInterface getInstance() {
        if (instance == null) {
            // API levels below 22 (LOLLIPOP_MR1) get Camera1Interface and 22 or above get
            // Camera2Interface; the choice is made on the first call and kept afterwards.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                instance = new Camera1Interface();
            } else {
                instance = new Camera2Interface();
                Log.i(logTag, "-ar- new Camera2Interface() ");
            }
            // The library is loaded only if no earlier load succeeded; a failed load leaves
            // nativeLibLoaded false, so a later call tries again.
            if (!DeviceUtil.nativeLibLoaded) {
                DeviceUtil.LoadSharedLibrary();
            }
        }
        return instance;
    }


    protected native void onCameraChangedNative(float fovX, int width, int height, int orientation, int pixelFormat);

    protected native void onCameraOpenedNative(float fovX, int width, int height, int orientation, int pixelFormat);

    protected native void onCameraErrorNative(int errorCode);

    protected native void onCameraDisconnectedNative();

    protected native void onFrameDataNative(byte[] data, double timestamp);

    protected native void onPictureTakedNative(boolean success, String path);

    /**
     * 返回相机孔径
     * <p><b>默认返回0.0</b>
     * </p>
     *
     * @return 孔径
     */
    public float getCameraAperture() {
        return 0.0f;
    }

    protected void enableAutoFocus() {
    }

    protected void disableAutoFocus() {
    }

    /**
     * 设置是否开启相机自动对焦
     *
     * @param enable 是否
     */
    public void setCameraAutoFocus(boolean enable) {
        // Dispatches to the enableAutoFocus/disableAutoFocus hooks, which do nothing here and take
        // effect only in a subclass that overrides them.
        if (enable) {
            enableAutoFocus();
        } else {
            disableAutoFocus();
        }
    }

    public void lockAE() {
    }

    /**
     * 返回ISO值
     * <p>默认返回0.0</p>
     *
     * @return ISO值
     */
    public float getISO() {
        return 0.0f;
    }

    /**
     * 返回曝光时长
     * <p>默认返回0.0</p>
     *
     * @return 曝光时长
     */
    public float getExposureDuration() {
        return 0.0f;
    }

    /**
     * 开启相机并返回状态
     * <p>默认返回0</p>
     *
     * @param view      上下文
     * @param width     期望宽度
     * @param height    期望高度
     * @param autoFocus 是否自动对焦
     * @return 状态码
     */
    public int startCamera(final Context view, int width, int height, boolean autoFocus) {
        this.width = width;
        this.height = height;
        // Frame timing and counters start fresh on each start so getCameraFPS measures only this
        // session; autoFocus true maps to focusMode 0 (auto) and false to 1 (fixed).
        frameTimestamp = 0;
        frameIndex = 0;

        frameCount = 0;
        startTimeSec = System.currentTimeMillis() / 1000.0;
        focusMode = autoFocus ? 0 : 1;
        return 0;
    }

    /**
     * 关闭相机并返回状态
     *
     * @return 默认返回1
     */
    public int stopCamera() {
        // Only frameTimestamp and frameIndex are cleared; frameCount and startTimeSec keep their
        // values until the next startCamera.
        frameTimestamp = 0.0;
        frameIndex = 0;
        return 1;
    }

    /**
     * 获取当前相机拍摄图像的宽度
     *
     * @return 期望值
     */
    public int getWidth() {
        return width;
    }
    /**
     * 获取当前相机拍摄图像的高度
     *
     * @return 期望值
     */
    public int getHeight() {
        return height;
    }
    /**
     * 获取当前相机可视范围
     *
     * @return 期望值
     */
    public float getFOVX() {
        return fovX;
    }

    /**
     * 获取当前相机图像的格式
     *
     * @return 期望值
     */
    public int getImagePixelFormat() {
        return imagePixelFormat;
    }

    /**
     * 获取当前相机拍摄图像的方向
     *
     * @return 期望值
     */
    public int getCameraOrientation() {
        return orientation;
    }

    /**
     * 获取当前相机是否开启
     *
     * @return 期望值
     */
    public int isCameraWorking() {
        return cameraState;
    }

    /**
     * 拍照功能,并将照片保存到指定目录
     *
     * @param path   保存照片的地址
     * @param rgb    缓冲区中的帧数据
     * @param width  照片宽度
     * @param height 照片高度
     */
    public void takePicture(final String path, byte[] rgb, int width, int height) {
        // rgb must hold width*height*4 bytes laid out as ARGB_8888 pixels; copyPixelsFromBuffer
        // reads from the buffer's start and throws if it is too short. The copy runs on the
        // caller's thread, so the bitmap no longer depends on rgb once this returns.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final ByteBuffer buffer = ByteBuffer.wrap(rgb);
        bitmap.copyPixelsFromBuffer(buffer);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The JPEG is written at quality 100 off the calling thread; any exception
                    // while opening, encoding or closing reports failure with an empty path
                    // instead of the requested one.
                    FileOutputStream out = new FileOutputStream(new File(path));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    onPictureTakedNative(true, path);
                } catch (Exception e) {
                    e.printStackTrace();
                    onPictureTakedNative(false, "");
                }
            }
        }).start();
    }
}
