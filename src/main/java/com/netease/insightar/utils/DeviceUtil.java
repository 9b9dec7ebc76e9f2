/*
 * Static checks for the native engine and device capabilities: LoadSharedLibrary loads the
 * AREngine library and records success in nativeLibLoaded, isArAvailable maps Android version,
 * sensors and CPU architecture to a status code, and isPermissionGranted wraps the support-library
 * permission check.
 */
package com.netease.insightar.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * com.netease.insightar.utils
 * <p>
 * InsightAR基础工具类
 * 主要负责分析并获取相机,传感器硬件情况
 * 并设置LibLoaded参数
 */

public class DeviceUtil {
    private static final String TAG = DeviceUtil.class.getSimpleName();

    /**
     * 指示设置加载库
     */
    public static boolean nativeLibLoaded = false;
    /**
     * Read by IMUInterface.start, which refuses with code 13 while it is false.
     */
    public static boolean arSupported = false;

    /**
     * 加载库AREngine
     *
     * @return 是否
     */
    public static boolean LoadSharedLibrary() {
        boolean ret = true;
        try {
            // Any Throwable, such as UnsatisfiedLinkError when the library is absent or built for
            // another ABI, yields false and leaves nativeLibLoaded unchanged.
            System.loadLibrary("AREngine");
            nativeLibLoaded = true;
        } catch (Throwable e) {
            ret = false;
        }
        return ret;
    }
    /**
     * 分析是否支持InsightAR
     *
     * @return 是否支持
     */
    public static int isArAvailable(Context context) {
        // Codes: 21 below API 21, 20 when the SensorManager or any of the linear-acceleration,
        // gyroscope and gravity sensors is missing, 15 for a CPU that is neither ARM v7a nor
        // 64-bit ARM, and 0 when all checks pass.
        int ret = 21;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //api-21
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                LogUtil.e(TAG, "Could not get SensorManager");
                ret = 20;
            } else {
                Sensor sensorAcce = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                Sensor sensorGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                Sensor sensorGrav = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                if (sensorAcce == null) {
                    LogUtil.e(TAG, "Could not get Acceleration");
                    ret = 20;
                } else if (sensorGyro == null) {
                    LogUtil.e(TAG, "Could not get Gyroscope");
                    ret = 20;
                } else if (sensorGrav == null) {
                    LogUtil.e(TAG, "Could not get Gravity");
                    ret = 20;
                } else {
                    // Both ABI fields are joined so a match in either counts, e.g. "x86
                    // armeabi-v7a" passes through the second one.
                    String cpuABI = Build.CPU_ABI + " " + Build.CPU_ABI2;
                    if (cpuABI.contains("armeabi-v7a") || cpuABI.contains("arm64-v8a")) {
                        ret = 0;
                    } else {
                        LogUtil.e(TAG, "The architecture of this device: " + Build.CPU_ABI + " do not support InsightAR");
                        ret = 15;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 获得请求权限
     *
     * @param context    上下文
     * @param permission 设备权限
     * @return 是否具有该权限
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
