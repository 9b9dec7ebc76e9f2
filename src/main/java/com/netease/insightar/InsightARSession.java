/*
 * Java side of a native AR engine loaded from the AREngine library. iarInit passes this session
 * object to native init. The private on* methods, which are not called from Java code in this
 * class, store the latest result and fan events out to registered listeners through
 * dispatchCallback. The static isRunning flag allows one running session across all instances: the
 * constructor throws while one runs, iarInit does nothing, and iarStop clears the flag. iarSupport
 * is a static check that needs no session.
 */
package com.netease.insightar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARCameraBuffer;
import com.netease.insightar.ar.InsightARError;
import com.netease.insightar.ar.InsightARResult;
import com.netease.insightar.callback.OnInsightARCallback;
import com.netease.insightar.input.CameraInterface;
import com.netease.insightar.utils.LogUtil;

import java.util.ArrayList;

public class InsightARSession {
    private static final String TAG = InsightARSession.class.getSimpleName();
    /**
     * Shared by all instances, unlike the listener list and lastResult.
     */
    private static boolean isRunning = false;

    static {
        // Loaded in the static initializer so the native methods are linked before any instance
        // exists.
        System.loadLibrary("AREngine");
    }

    private ArrayList<OnInsightARCallback> listeners;
    private InsightARResult lastResult = null;
    private CameraInterface cameraInterface;

    public InsightARSession() {
        listeners = new ArrayList<OnInsightARCallback>();

        // Throws IllegalAccessError, which is an Error rather than an Exception, so ordinary catch
        // (Exception) blocks will not catch it.
        if (isRunning) {
            LogUtil.e(TAG, "A InsightARSession is still running");
            throw new IllegalAccessError("A InsightARSession is still running");
        }
    }

    /**
     * The type string selects the listener method, and an unknown type does nothing. Any
     * exception, including a ClassCastException from a mismatched payload, is caught and printed.
     * That also stops delivery of this event to the remaining listeners.
     */
    private void dispatchCallback(final Object statusOrTarget, String type) {
        try {
            for (OnInsightARCallback l : listeners) {
                switch (type) {
                    case "onAnchorAdded":
                        l.onAnchorAdded((InsightARAnchorData) statusOrTarget);
                        break;
                    case "onAnchorRemoved":
                        l.onAnchorRemoved((InsightARAnchorData) statusOrTarget);
                        break;
                    case "onAnchorUpdated":
                        l.onAnchorUpdated((InsightARAnchorData) statusOrTarget);
                        break;
                    case "status": {
                        InsightARResult status = (InsightARResult)statusOrTarget;
                        l.onTracking(status);
                        // States 6, 3 and 10 also raise onARError after onTracking. For example,
                        // state 3 with reason r calls onTracking, then onARError(r,
                        // getErrorMessage(r)).
                        if(status.state == 6
                            || status.state == 3
                            || status.state == 10) {
                            l.onARError(status.reason, InsightARError.getErrorMessage(status.reason));
                        }
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void onLogMessage(String s) {
    }

    // ===========================================================================================
    //
    //  Native methods
    //
    // ===========================================================================================

    private native void iarInitNative(Context context, Object session, String tblfile, boolean d);

    private native float iarCheckPerformance();

    private native String iarGetTargetNameNative();

    private native void iarStopNative();

    private native void iarResetNative(String tblfile);

    private static native InsightARAnchorData iarGetLastHitTestNative(float x, float y);

    private native boolean iarRegisterNative(String name, String contents);

    private static native int iarUpdateVideotextureNative();

    private void onARAnchorUpdated(final InsightARAnchorData target) {
        if (target != null) {
            LogUtil.i(InsightARSession.TAG, "ob new marker recognized:" + target.identifier);
            dispatchCallback(target, "onAnchorUpdated");
        }
    }

    private void onARAnchorAdded(final InsightARAnchorData target) {
        if (target != null) {
            // Only anchor types 2 and 0 are dispatched; other types are dropped silently.
            if (target.type == 2) {
                LogUtil.i(InsightARSession.TAG, "ob new marker recognized:" + target.identifier);
                dispatchCallback(target, "onAnchorAdded");
            } else if (target.type == 0) {
                LogUtil.i(InsightARSession.TAG, "ob new marker recognized:" + target.identifier);
                dispatchCallback(target, "onAnchorAdded");
            }
        }
    }

    private void onARAnchorRemoved(final InsightARAnchorData target) {
        if (target != null) {
            LogUtil.i(InsightARSession.TAG, "ob new marker recognized:" + target.identifier);
            dispatchCallback(target, "onAnchorRemoved");
        }

    }

    private void onARUpdate(final InsightARResult status) {
        if (status == null) {
            return;
        }

        // Kept so iarGetVideoTextureHandles can return the newest video buffer.
        lastResult = status;

        dispatchCallback(lastResult, "status");
    }


    public InsightARAnchorData iarGetLastHitTest(float x, float y) {
        InsightARAnchorData nat = iarGetLastHitTestNative(x, y);
        // A result with isValid 0 is treated the same as no hit.
        if (nat == null || nat.isValid == 0) {
            return null;
        }
        return nat;
    }


    public InsightARCameraBuffer iarGetVideoTextureHandles() {
        // Null before iarInit and after iarStop, since both leave lastResult unset.
        if (lastResult == null) {
            return null;
        }

        return lastResult.videoBuffer;
    }

    /**
     * 初始化
     *
     * @param context context
     * @param config  AR 扫描目标配置文件名
     */
    public void iarInit(Context context, String config) {

        // A second init while any session runs only logs a warning. An empty or null config
        // returns silently and leaves isRunning false.
        if (isRunning) {
            LogUtil.w(TAG, "--Insight AR is already Running");
            return;
        }

        if (TextUtils.isEmpty(config)) {
            return;
        }

        Log.i(TAG, "-ar- iarInit configPath:" + config);

        if (lastResult == null) {
            lastResult = new InsightARResult();
        }

        // Resets the state so a reused result object starts from state 0.
        lastResult.state = 0;
        iarInitNative(context, this, config, false);

        // Set only after the native call returns, so if it throws the flag stays false.
        isRunning = true;
    }

    public boolean iarRegister(String name, String content) {
        return iarRegisterNative(name, content);
    }

    /**
     * 重设AR环境。
     *
     * @param config AR 扫描目标配置文件名
     */
    public void iarReset(String config) {
        Log.i(TAG, "-ar- iarReset:" + config);
        iarResetNative(config);
    }

    /**
     * 停止并释放AR实例。
     */
    synchronized public void iarStop() {
        Log.i(TAG, "-ar- iarStop+" + cameraInterface);
        if (isRunning) {
            cameraInterface = CameraInterface.getInstance();
            // Polls every 3 ms while the camera is still opening, so native stop is not run during
            // an open. An interrupt is printed and the wait continues.
            while (cameraInterface.isCameraWorking() == CameraInterface.CAMERA_OPENING) {
                LogUtil.w(TAG, "iarStop: waiting for stopping Camera");
                try {                    Thread.sleep(3);                } catch (InterruptedException e) {                    e.printStackTrace();                }
            }
            this.iarStopNative();
            lastResult = null;
            if (listeners != null) {
                // Listeners are dropped on stop and must register again after the next iarInit.
                listeners.clear();
            }

            isRunning = false;
        }
    }

    public int iarUpdateBackgroundTexture() {
        return iarUpdateVideotextureNative();
    }

    public void registerInsightARListener(OnInsightARCallback l) {
        if (l != null) {
            // Null listeners and duplicates are ignored.
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void unregiseterInsightARListener(OnInsightARCallback l) {
        if (listeners != null) {
            if (listeners.contains(l)) {
                listeners.remove(l);
            }
        }
    }

    /**
     * Returns 0 when supported, 21 below API 21, 20 when the SensorManager or any of linear
     * acceleration, gyroscope or gravity is missing, and 15 for an unsupported CPU. For example,
     * an API 28 device with all three sensors and ABIs "x86_64" returns 15.
     */
    public static int iarSupport(Context context) {

        int result = 0;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result = 21;
        } else {
            SensorManager sm = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
            if(sm == null) {
                LogUtil.e(TAG, "Could not get SensorManager");
                result = 20;
                return result;
            }
            Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            Sensor gyroscope = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            Sensor gravity = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if(accelerometer == null) {
                LogUtil.e(TAG, "Could not get Acceleration");
                result = 20;
            } else if(gyroscope == null) {
                LogUtil.e(TAG, "Could not get Gyroscope");
                result = 20;
            } else if(gravity == null) {
                LogUtil.e(TAG, "Could not get Gravity");
                result = 20;
            } else {
                // Both ABI fields are joined so that a match in either one passes the check.
                String cpu_abi_list = Build.CPU_ABI + " " + Build.CPU_ABI2;
                if(!cpu_abi_list.contains("armeabi-v7a") && !cpu_abi_list.contains("arm64-v8a")){
                    LogUtil.e(TAG, "The architecture of this device: " + Build.CPU_ABI + " do not support InsightAR");
                    result = 15;
                }
            }
        }

        return result;
    }
}
