package com.netease.cc.ccscreenlivesdk.engine;

/**
 * The engine's side of the stream: the stream manager reports its events here.
 */
public interface StatusListener {
    void onStreamClosed();

    /**
     * Unlike dispatchEvent, this also carries arg1 and arg2.
     */
    void dispatchEventFull(int event, int arg1, int arg2, Object obj);

    void dispatchEvent(int event, Object obj);
}
