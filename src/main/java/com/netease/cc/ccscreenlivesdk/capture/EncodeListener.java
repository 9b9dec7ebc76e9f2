package com.netease.cc.ccscreenlivesdk.capture;

/**
 * Where the capture hands its encoded frames: the engine, which passes them to the stream.
 */
public interface EncodeListener {
    /** One H.264 frame; ts in ms from the stream's audio start. */
    void appendH264Frame(byte[] frameData, int size, long ts);

    /** The stream's time base, in ms of System.nanoTime(). */
    long getAudioStartTime();

    int getSetting(String key);
}
