package com.netease.cc.ccscreenlivesdk;

/**
 * The app's side of the live: the engine reports each event here (1011 the live started, 3002 it stopped,
 * 1015 its config was refused, 1009 the stream closed), on the engine's thread.
 */
public interface LiveEventListener {
    /**
     * This runs on the engine's thread, so UI work needs to move to the main thread.
     */
    void onLiveEvent(int code, int arg1, int arg2, Object obj);
}
