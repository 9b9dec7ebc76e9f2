package com.netease.cc.ccscreenlivesdk.capture;

/**
 * Turns the screen encoder's frames into the stream's: their capture time becomes ms from the stream's audio
 * start, so picture and sound share one clock.
 */
public class ScreenSource implements CaptureSource {
    private final EncodeListener listener;

    public ScreenSource(EncodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onVideoFrame(byte[] frame, int size, long ptsUs) {
        // The codec config (SPS/PPS) has no capture time; it goes first, at 0.
        long ts = Math.max(0, ptsUs / 1000 - listener.getAudioStartTime());
        // Example: ptsUs 5,250,000 with an audio start of 5,000 ms gives ts 250. Earlier frames
        // clamp to 0.
        listener.appendH264Frame(frame, size, ts);
    }
}
