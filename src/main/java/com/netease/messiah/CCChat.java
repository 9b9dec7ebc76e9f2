/*
 * Bridges native game code to the CC voice engine. The constructor stores the activity, and
 * initialize publishes the object as the static instance and registers the class with native code.
 * The wrapper methods forward to CCVoiceEngine and return -1 when the call throws. isCCStarted
 * records whether a start succeeded: ControlMini refuses to run while it is false, and onDestroy
 * closes the engine only when it is true. Result strings from ControlMini and GetJsonData go back
 * to native code through OnGetJsonDataCallback.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

import com.netease.cc.voice.CCVoiceEngine;
import com.netease.cc.voice.JNIRetObject;

public class CCChat
{
    /**
     * Static, so each new CCChat replaces the activity that every instance uses for StartCCMini.
     */
    private static Activity m_activity = null;
    public static CCChat instance = null;

    private boolean isCCStarted = false;

    public CCChat(Activity activity)
    {
        m_activity = activity;
    }

    public static CCChat getInstance()
    {
        Log.d("Messiah CCChat", "getInstance");
        // Returns null until some object has run initialize; the null case is only logged.
        if (instance == null)
        {
            Log.d("Messiah CCChat", "instance is null");
        }
        return instance;
    }

    static {
        // Loaded once, when the class is first initialised, so the native methods below can be
        // bound.
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        System.loadLibrary("Game");
    }

    public void initialize()
    {
        // Set before registration, so getInstance returns this object from then on.
        instance = this;
        CCChat.NativeRegisterClass();
    }

    public void onDestroy()
    {
        if (isCCStarted) {
            CloseCCMini();
        }
    }

    // 启动CCSDK
    // 返回值: -1错误
    public int StartCCMini(boolean is_room_model) {

        try {
            int res = CCVoiceEngine.StartCCMini(m_activity.getApplicationContext(), is_room_model);
            // Any result other than -1 counts as started.
            if (res != -1 && !isCCStarted) {
                isCCStarted = true;
            }
            Log.d("StartCCMini", String.format("Result: %d", res));
            return res;
        }
        catch (UnsatisfiedLinkError e) {

        } catch (Exception e) {

        }

        // Reached only when the engine call throws. UnsatisfiedLinkError is caught separately
        // because it is an Error, not an Exception.
        return -1;
    }

    // 关闭CCSDK
    // 返回值: -1错误
    public int CloseCCMini() {

        try {
            int res = CCVoiceEngine.CloseCCMini();
            if (res != -1 && isCCStarted) {
                isCCStarted = false;
            }
            Log.d("CloseCCMini", String.format("Result: %d", res));
            return res;
        }
        catch (UnsatisfiedLinkError e) {

        } catch (Exception e) {

        }

        return -1;
    }

    // 返回值: 错误返回-1
    public int ControlMini(String cmd, int context) {

        // Before a successful StartCCMini this returns -1 without touching the engine.
        if(!isCCStarted) {
            return -1;
        }

        try {
            JNIRetObject jretobj = CCVoiceEngine.ControlMini(cmd, context);
            // A non-empty result is handed to native code with its context before retVal is
            // returned; a null or empty result skips the callback.
            if (jretobj.result != null && jretobj.result.length() > 0)
                OnGetJsonDataCallback(jretobj.result, jretobj.context);
            return jretobj.retVal;
        }
        catch (UnsatisfiedLinkError e) {

        } catch (Exception e) {

        }

        return -1;
    }

    // 循环读取回调消息, 直到没有新消息
    public void GetJsonData() {

        try {
            JNIRetObject jretobj = CCVoiceEngine.GetJsonData();

            // Drains queued messages and stops at the first null object or null or empty result.
            while (jretobj != null && jretobj.result != null && jretobj.result.length() > 0) {
                OnGetJsonDataCallback(jretobj.result, jretobj.context);
                jretobj = CCVoiceEngine.GetJsonData();
            }
        }
        catch (UnsatisfiedLinkError e) {

        } catch (Exception e) {

        }
    }
    // 设置音频格式
    // 返回值: -1调用失败
    public int SetAudioFormat(int f) {

        try {
            // Unlike ControlMini, this does not check isCCStarted.
            return CCVoiceEngine.SetAudioFormatJNI(f);
        }
        catch (UnsatisfiedLinkError e) {

        } catch (Exception e) {

        }

        return -1;
    }


    public static native void NativeRegisterClass();
    public static native void OnGetJsonDataCallback(String arg0, int arg1);
}
