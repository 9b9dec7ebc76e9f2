package com.netease.cc.ccscreenlivesdk.capture;

/**
 * Takes each frame that the screen capture's encoder gives out.
 */
public interface CaptureSource {
    /** One encoded frame; ptsUs is its capture time in µs of System.nanoTime(). */
    void onVideoFrame(byte[] frame, int size, long ptsUs);
}
