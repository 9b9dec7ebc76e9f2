/*
 * Streams linear acceleration, gyroscope and gravity readings to native code through
 * onIMUDataNative, tagged with device ID 0, 1 or 2. start looks up the three default sensors,
 * creates a HandlerThread so events arrive off the main thread, allocates the per-sensor buffers
 * and registers one shared listener; stop reverses this and frees the buffers. The listener and
 * stop synchronize on the listener object and both consult the volatile state, so buffers are only
 * touched while the interface is started. Each sensor's event clock is shifted onto wall-clock
 * seconds using its first two samples before readings are forwarded.
 */
package com.netease.insightar.input;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.netease.insightar.utils.DeviceUtil;
import com.netease.insightar.utils.LogUtil;

/**
 * com.netease.insightar.input.IMUInterface
 * <p>InsightAR项目
 * 负责获取控制并获取重力加速计的数据
 */

public class IMUInterface {
    private static final String TAG = IMUInterface.class.getSimpleName();

    private static final int STATE_STOPPED = 0;
    private static final int STATE_STARTED = 1;

    private static final int SENSOR_ACCEL_INDEX = 0;
    private static final int SENSOR_GYRO_INDEX = 1;
    private static final int SENSOR_GRAVITY_INDEX = 2;



    private SensorManager sensorManager = null;
    private Sensor accelSensor;
    private Sensor gyroSensor;
    private Sensor gravitySensor;

    /**
     * Written by start and stop and read on the sensor thread, hence volatile; the listener drops
     * every event while it is STATE_STOPPED.
     */
    private volatile int state = STATE_STOPPED;

    // Make this a singleton
    private static IMUInterface instance;

    /**
     * Per-sensor clock alignment state with four slots, allocated in start: a count goes 0, 1, 2
     * and then stays at 2, systemStartTimes holds wall-clock seconds at the first sample and
     * sensorTimestamps event-clock seconds at the second.
     */
    private int[] sampleCounts;
    private double[] systemStartTimes;
    private double[] sensorTimestamps;

    private double[] accelValues;
    private double[] gyroValues;
    private double[] magnetValues;
    private double[] gravityValues;


    private Handler sensorHandler;
    private HandlerThread handlerThread;

    private void startWorkerThread() {
        // Any thread left from an earlier start is quit before a new one replaces it.
        if(handlerThread!=null){
            stopWorkerThread();
        }
        handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        // Handler bound to the new thread's looper; registerListener uses it so sensor events are
        // delivered on that thread.
        sensorHandler = new Handler(handlerThread.getLooper());
    }

    private void stopWorkerThread() {
        // quit discards pending messages; the fields are cleared so the next startWorkerThread
        // sees no thread to stop.
        handlerThread.quit();
        sensorHandler = null;
        handlerThread = null;
    }

    /**
     * Synchronized so concurrent first calls create one instance; the private constructor loads
     * the native library if needed.
     */
    public static synchronized IMUInterface getInstance() {
        if (instance == null)
            instance = new IMUInterface();

        return instance;
    }

    private native void onIMUDataNative(int devID, double[] data, double timeStamp);

    private native void onSensorStartedNative();

    private native void onSensorErrorNative(int errorCode);

    private SensorEventListener sensorListener = new SensorEventListener() {
        // Synchronized on the listener object, matching the block in stop, so events are handled
        // one at a time and never overlap the buffers being freed.
        @Override
        public synchronized void onSensorChanged(SensorEvent event) {

            if (state == STATE_STOPPED)
                return;
            // SensorEvent.timestamp is in nanoseconds; dividing by 1e9 gives seconds, e.g.
            // 12345678900000 ns becomes 12345.6789 s.
            double eventTime = event.timestamp/1000000000.0;
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                    accelValues[0] = (double) event.values[0];
                    accelValues[1] = (double) event.values[1];
                    accelValues[2] = (double) event.values[2];
                    // The first sample only records wall-clock time and is not forwarded; the
                    // second records its event time, and from then each sample is sent with
                    // eventTime + systemStart - sensorStart. Example: first sample at wall clock
                    // 1000.0 s, second at event time 50.0 s, so the second is stamped 1000.0 and a
                    // later one at 50.02 s is stamped 1000.02.
                    if (sampleCounts[SENSOR_ACCEL_INDEX] == 0) {
                        systemStartTimes[SENSOR_ACCEL_INDEX] = System.currentTimeMillis() / 1000.0;
                        sampleCounts[SENSOR_ACCEL_INDEX] = sampleCounts[SENSOR_ACCEL_INDEX] + 1;
                    } else if (sampleCounts[SENSOR_ACCEL_INDEX] == 1) {
                        sensorTimestamps[SENSOR_ACCEL_INDEX] = event.timestamp/1000000000.0;
                        sampleCounts[SENSOR_ACCEL_INDEX] = sampleCounts[SENSOR_ACCEL_INDEX] + 1;
                    }

                    if (sampleCounts[SENSOR_ACCEL_INDEX] > 1) {
                        onIMUDataNative(SENSOR_ACCEL_INDEX, accelValues, eventTime + systemStartTimes[SENSOR_ACCEL_INDEX] - sensorTimestamps[SENSOR_ACCEL_INDEX]);
                    }
                }else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                gyroValues[0] = (double) event.values[0];
                gyroValues[1] = (double) event.values[1];
                gyroValues[2] = (double) event.values[2];
                // Same two-sample alignment as the acceleration branch, kept in slot 1.
                if (sampleCounts[SENSOR_GYRO_INDEX] == 0) {
                    systemStartTimes[SENSOR_GYRO_INDEX] = System.currentTimeMillis() / 1000.0;
                    sampleCounts[SENSOR_GYRO_INDEX] = sampleCounts[SENSOR_GYRO_INDEX] + 1;
                } else if (sampleCounts[SENSOR_GYRO_INDEX] == 1) {
                    sensorTimestamps[SENSOR_GYRO_INDEX] = event.timestamp/1000000000.0;
                    sampleCounts[SENSOR_GYRO_INDEX] = sampleCounts[SENSOR_GYRO_INDEX] + 1;
                }
                if (sampleCounts[SENSOR_GYRO_INDEX] > 1) {
                    onIMUDataNative(SENSOR_GYRO_INDEX, gyroValues, eventTime + systemStartTimes[SENSOR_GYRO_INDEX] - sensorTimestamps[SENSOR_GYRO_INDEX]);
                }
            } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
                        // 重力数据的计数与时间记录在数组第3位
                        gravityValues[0] = (double) event.values[0];
                        gravityValues[1] = (double) event.values[1];
                        gravityValues[2] = (double) event.values[2];
                        if (sampleCounts[3] == 0) {
                            systemStartTimes[3] = System.currentTimeMillis() / 1000.0;
                            sampleCounts[3] = sampleCounts[3] + 1;
                        } else if (sampleCounts[3] == 1) {
                            sensorTimestamps[3] = event.timestamp/1000000000.0;
                            sampleCounts[3] = sampleCounts[3] + 1;
                        }
                        if (sampleCounts[3] > 1) {
                            // Native code receives device ID 2 (SENSOR_GRAVITY_INDEX) for these
                            // readings.
                            onIMUDataNative(SENSOR_GRAVITY_INDEX, gravityValues, eventTime + systemStartTimes[3] - sensorTimestamps[3]);
                        }
                    }
                }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //do nothing
        }
    };

    private IMUInterface() {
        //only instanced once
        if (!DeviceUtil.nativeLibLoaded) {
            DeviceUtil.LoadSharedLibrary();
        }
        state = STATE_STOPPED;
    }

    public int start(Context ctx) {
        int ret;
        // Returns 13 without touching sensors when DeviceUtil.arSupported is false; a second start
        // while running returns 0 and changes nothing.
        if (!DeviceUtil.arSupported) {
            ret = 13;
        } else {
            Log.i(TAG, "-ar- start imu");
            if (state == STATE_STARTED) {
                return 0;
            }
            // Failure codes are both returned and passed to onSensorErrorNative: 6 for no
            // SensorManager, then 7, 8 and 9 for a missing linear-acceleration, gyroscope or
            // gravity sensor, checked in that order.
            sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                LogUtil.e(TAG, "Cannot access SensorManager");
                state = STATE_STOPPED;
                ret = 6;
                onSensorErrorNative(ret);
            } else {

                accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

                startWorkerThread();

                if (accelSensor == null) {
                    LogUtil.e(TAG, "No acce Sensor");
                    ret = 7;
                    onSensorErrorNative(ret);
                } else if (gyroSensor == null) {
                    LogUtil.e(TAG, "No gyro Sensor");
                    ret = 8;
                    onSensorErrorNative(ret);
                } else if (gravitySensor == null) {
                    LogUtil.e(TAG, "No grav Sensor");
                    ret = 9;
                    onSensorErrorNative(ret);
                } else {

                    // Buffers are allocated fresh on every successful start, so clock alignment
                    // restarts and the first sample of each sensor is again dropped.
                    sampleCounts = new int[4];
                    sensorTimestamps = new double[4];
                    systemStartTimes = new double[4];

                    sampleCounts[0] = 0;
                    sampleCounts[1] = 0;
                    sampleCounts[2] = 0;
                    sampleCounts[3] = 0;
                    sensorTimestamps[0] = 0.0;
                    sensorTimestamps[1] = 0.0;
                    sensorTimestamps[2] = 0.0;
                    sensorTimestamps[3] = 0.0;
                    systemStartTimes[0] = 0.0;
                    systemStartTimes[1] = 0.0;
                    systemStartTimes[2] = 0.0;
                    systemStartTimes[3] = 0.0;
                    accelValues = new double[3];
                    gyroValues = new double[3];
                    magnetValues = new double[4];
                    gravityValues = new double[3];

                    if (accelSensor != null) {
                        // SENSOR_DELAY_FASTEST asks for the highest rate; passing sensorHandler
                        // makes onSensorChanged run on the worker thread rather than the main
                        // thread.
                        sensorManager.registerListener(sensorListener, accelSensor, SensorManager.SENSOR_DELAY_FASTEST,sensorHandler);
                    }
                    if (gyroSensor != null) {
                        sensorManager.registerListener(sensorListener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST,sensorHandler);
                    }
                    if (gravitySensor != null) {
                        sensorManager.registerListener(sensorListener, gravitySensor, SensorManager.SENSOR_DELAY_FASTEST,sensorHandler);
                    }
                    // state becomes STATE_STARTED only after registration and the native start
                    // callback, so any event arriving earlier is ignored by the listener.
                    onSensorStartedNative();
                    state = STATE_STARTED;
                    ret = 0;
                }
            }
        }
        return ret;
    }

    public void stop() {
        // Does nothing unless started, so a failed start or a repeated stop leaves the fields as
        // they are.
        if (state != STATE_STOPPED) {
            stopWorkerThread();
            if (accelSensor != null)
                sensorManager.unregisterListener(sensorListener, accelSensor);

            if (gyroSensor != null)
                sensorManager.unregisterListener(sensorListener, gyroSensor);

            if (gravitySensor != null)
                sensorManager.unregisterListener(sensorListener, gravitySensor);
            synchronized (sensorListener) {
                state = STATE_STOPPED;
                // The listener holds the same lock, so an event in progress finishes first and
                // later events see the stopped state and return before touching these arrays.
                sampleCounts = null;
                sensorTimestamps = null;
                systemStartTimes = null;

                accelValues = null;
                gyroValues = null;
                magnetValues = null;
                gravityValues = null;
            }
            sensorManager = null;
            accelSensor = null;
            gyroSensor = null;
            gravitySensor = null;
        }
    }


}
