/*
 * Creates and caches one SDK wrapper per channel, loading
 * com.netease.messiah.gamesdk.<channel>.GameSDK by reflection and building it through its String
 * constructor. The manager registers itself under its own channel and becomes the shared callback
 * for every wrapper; destroy forwards onDestroy to all cached instances.
 */
package com.netease.messiah.gamesdk.base;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public abstract class GameSDKMgr extends GameSDKBase implements GameSDKBase.Callback{
    private static final HashMap<String, GameSDKBase> instances = new HashMap<>();
    public static final GameSDKBase getInstance(String channel) {
        Log.d(TAG, "getInstance");
        if (!instances.containsKey(channel)) {
            try {
                // If loading fails, the lookup falls back to the entry under "base", which the
                // constructor below fills with the manager; it returns null if none was
                // constructed.
                Class<?> clazz = Class.forName(String.format("com.netease.messiah.gamesdk.%s.GameSDK", channel));
                Constructor constructor = clazz.getConstructor(String.class);
                GameSDKBase instance = (GameSDKBase) constructor.newInstance(channel);
                instances.put(channel, instance);
            } catch (Exception e) {
                Log.d(TAG, "instance is null", e);
                channel = "base";
            }
        }
        return instances.get(channel);
    }

    public GameSDKMgr(Activity activity){
        super(activity);
        // The key here is "base", because the Activity constructor keeps the default channel.
        instances.put(m_gamesdk_channel, this);
        setCallback(this);
    }

    public final void preinitialize() {
        Log.d(TAG, "preinitialize");
    }

    public final void destroy() {
        Log.d(TAG, "destroy");
        for (GameSDKBase instance : instances.values()) {
            instance.onDestroy();
        }
    }
}
