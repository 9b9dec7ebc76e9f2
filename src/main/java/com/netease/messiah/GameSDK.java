/*
 * Connects GameSDKMgr to native code. The constructor registers the class natively after the base
 * setup, and each onCallback event is forwarded with its error message to NativeOnGameSDKCallback.
 */
package com.netease.messiah;

import android.app.Activity;

import com.netease.messiah.gamesdk.base.GameSDKMgr;

public class GameSDK extends GameSDKMgr{
    public static native void NativeOnGameSDKCallback(String a, String b);
    public static native void NativeRegisterClass();

    public GameSDK(Activity activity) {
        super(activity);
        GameSDK.NativeRegisterClass();
    }

    @Override
    public void onCallback(String event, String errorMsg) {
        GameSDK.NativeOnGameSDKCallback(event, errorMsg);
    }
}
