/*
 * Bridges an AR tracking session to native game code. startAR creates and starts the session with
 * a callback object, which forwards tracking and anchor events through static native methods, and
 * hitTest queries the session and reports its answer the same way. initialize must run first so
 * that getInstance returns this object and the native side has registered the class. Camera frames
 * are copied into one direct buffer that is reused across frames, and a frame is sent only when
 * its timestamp changes. startAR must run before stopAR and hitTest, since both use the session it
 * creates.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

import com.netease.insightar.InsightARSession;
import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARResult;
import com.netease.insightar.callback.OnInsightARCallback;
import com.netease.insightar.utils.DeviceUtil;
import com.netease.insightar.utils.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class InsightAR {

    /**
     * Set only by initialize, so getInstance returns null until some object has been initialized.
     */
    public static InsightAR instance = null;
    private InsightARSession arSession = null;
    private Activity m_activity;
    private int cameraBufferWidth;
    private int cameraBufferHeight;
    /**
     * Timestamp of the last frame pushed to native code; it starts at 0, so a first frame whose
     * timestamp is 0 is not sent.
     */
    private double timeStamp = 0;
    private final String TAG  = "Messiah InsightAR";
    /**
     * Direct buffer of width*height*4 bytes, sized from the first usable result and then reused;
     * it is never resized afterwards.
     */
    private ByteBuffer rgbaImageArray = null;

    private String arAppKey = null;
    private String arAppSecret = null;

    public InsightAR(Activity act){
        this.m_activity = act;
    }

    public static InsightAR getInstance(){
        Log.d("Messiah InsightAR", "getInstance");
        if(instance == null)
            Log.d("Messiah InsightAR", "instance is null");
        return instance;
    }

    public void initialize(){
        instance = this;
        NativeRegisterClass();
    }

    public boolean isSupported(){
        return DeviceUtil.isArAvailable(m_activity) == 0;
    }

    public void updateARCamera(InsightARResult arResult){
        // Results with state 4 or lower are ignored entirely, including the camera configuration.
        if(arResult!=null && arResult.state > 4) {
            if(rgbaImageArray == null){
                cameraBufferWidth = arResult.param.width;
                cameraBufferHeight = arResult.param.height;

                // With a zero width or height the buffer stays null and allocation is tried again
                // on the next call; for 640x480 the buffer is 1,228,800 bytes.
                if(cameraBufferWidth!=0 && cameraBufferHeight!=0){
                    rgbaImageArray = ByteBuffer.allocateDirect(cameraBufferHeight * cameraBufferWidth * 4);
                }
            }

            // Pose and field of view are sent on every qualifying call, even when the frame itself
            // repeats the last timestamp and is skipped below.
            NativeUpdateCameraConfig(arResult.param.fov[0], arResult.param.fov[1],arResult.camera.quaternion_opengl, arResult.camera.center_opengl);
            if(arResult.videoBuffer.rgbaData != null && rgbaImageArray != null && arResult.timestamp != timeStamp) {
                // clear resets this buffer's position to 0 and rewind does the same for the
                // source, so put copies the whole source frame starting at the front of both.
                rgbaImageArray.clear();
                arResult.videoBuffer.rgbaData.rewind();
                rgbaImageArray.put(arResult.videoBuffer.rgbaData);
                NativeUpdateCameraBuffer(cameraBufferWidth, cameraBufferHeight, rgbaImageArray);
                timeStamp = arResult.timestamp;
            }
        }
    }

    private OnInsightARCallback mARCallback = new OnInsightARCallback() {
        @Override
        public void onTracking(InsightARResult arResult) {
            LogUtil.i(TAG, "onTracking:" + arResult.state);
            // Only state 7 reaches updateARCamera, so its own state check always passes on this
            // path.
            if(arResult.state == 7) {
                updateARCamera(arResult);
            }
        }

        @Override
        public void onAnchorAdded(InsightARAnchorData arAnchorData) {
            // Only anchors of type 0 are forwarded; anchors of any other type are ignored.
            if(arAnchorData.type ==0) {
                LogUtil.i(TAG, "onAnchorAdded, identifier:" + arAnchorData.identifier);
                LogUtil.i(TAG, "onAnchorAdded, transform:" + Arrays.toString(arAnchorData.transform));
                LogUtil.i(TAG, "onAnchorAdded, center:" + Arrays.toString(arAnchorData.center));
                LogUtil.i(TAG, "onAnchorAdded, extent:" + Arrays.toString(arAnchorData.extent));
                // Only the first and third extent components reach native code; extent[1] is not
                // passed.
                NativeOnAnchorAdded(arAnchorData.identifier, arAnchorData.transform, arAnchorData.center, arAnchorData.extent[0], arAnchorData.extent[2]);
            }
        }

        @Override
        public void onAnchorUpdated(InsightARAnchorData arAnchorData) {
            if(arAnchorData.type ==0) {
                LogUtil.i(TAG, "onAnchorUpdated, identifier:" + arAnchorData.identifier);
                LogUtil.i(TAG, "onAnchorUpdated, transform:" + Arrays.toString(arAnchorData.transform));
                LogUtil.i(TAG, "onAnchorUpdated, center:" + Arrays.toString(arAnchorData.center));
                LogUtil.i(TAG, "onAnchorUpdated, extent:" + Arrays.toString(arAnchorData.extent));
                NativeOnAnchorUpdated(arAnchorData.identifier, arAnchorData.transform, arAnchorData.center, arAnchorData.extent[0], arAnchorData.extent[2]);
            }
        }

        @Override
        public void onAnchorRemoved(InsightARAnchorData arAnchorData) {
            if(arAnchorData.type ==0) {
                LogUtil.i(TAG, "onAnchorRemoved, identifier:" + arAnchorData.identifier);
                NativeOnAnchorRemoved(arAnchorData.identifier);
            }
        }

        @Override
        public void onARError(int err, String msg) {
            LogUtil.i(TAG, "onARError:" + msg);
        }
    };

    public void startAR(String slamModelPath){
        Log.d(TAG, "startAR");
        // The session is created and registered with the key and secret only on the first call, so
        // setKeySecret must come before it; later calls reuse that session and only re-register
        // the callback and re-initialize with the new model path.
        if(arSession == null){
           arSession = new InsightARSession();
           arSession.iarRegister(arAppKey, arAppSecret);
        }
        arSession.registerInsightARListener(mARCallback);
        arSession.iarInit(m_activity,slamModelPath);
    }

    public void stopAR(){
        Log.d(TAG, "stopAR");
        arSession.iarStop();
    }

    public void hitTest(float x, float y){
        Log.d(TAG, "hitTest");
        InsightARAnchorData arData = arSession.iarGetLastHitTest(x,y);
        if(arData==null){
            // When nothing is hit, the native side gets a zero position.
            NativeOnHitTest(x,y,0,0,0);
        }else {
            // Elements 12, 13 and 14 of the transform are sent with the last two swapped and the
            // new ty negated: transform[12..14] = (1, 2, 3) gives tx 1, ty -3, tz 2.
            NativeOnHitTest(x, y, arData.transform[12], -arData.transform[14], arData.transform[13]);
        }
    }

    public void setKeySecret(String key,String secret) {
        this.arAppKey = key;
        this.arAppSecret = secret;
    }

    public native static void NativeRegisterClass();
    public native static void NativeUpdateCameraConfig(float fov_x,float fov_y,float[] quaternion,float[] position);
    public native static void NativeUpdateCameraBuffer(int width,int height,Object data);
    public native static void NativeOnAnchorAdded(String identifier, float[] transform, float[] center, float extend_x, float extend_z);
    public native static void NativeOnAnchorUpdated(String identifier,float[] transform,float[] center,float extend_x,float extend_z);
    public native static void NativeOnAnchorRemoved(String identifier);
    public native static void NativeOnHitTest(float x, float y, float tx, float ty, float tz);
    static {
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        System.loadLibrary("Game");
    }
}
