// Stand-in for the CC live SDK's stream (com.netease.cc.ccscreenlivesdk.stream): CC's RTMP push to its live
// server can't be had, so each packet counts as sent once it reaches push(); the microphone is recorded for real.
package com.netease.cc.ccscreenlivesdk.stream;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.netease.cc.ccscreenlivesdk.LiveConfig;
import com.netease.cc.ccscreenlivesdk.engine.StatusListener;
import com.netease.cc.ccscreenlivesdk.engine.SwitchApi;
import com.netease.cc.ccscreenlivesdk.utils.Logger;

/**
 * The live's stream: takes the screen's H.264 frames, records the microphone (unless muted) and pushes both to
 * the config's push URL, measuring the upload; reports 1011 when the live starts and 3002 when it stops.
 */
public class StreamMgr {
    private static final String TAG = "CCLive_Stream";
    private static final int SAMPLE_RATE = 44100;

    private final StatusListener listener;
    private volatile String pushUrl;
    private boolean audioMuted;
    private boolean log;
    private AudioRecord audio;
    private Thread audioThread;
    private long audioStartTime;
    private long sentBytes;
    private long sentSince;
    private long latency;

    public StreamMgr(Context context, StatusListener listener) {
        this.listener = listener;
    }

    public void start(LiveConfig config) {
        synchronized (this) {
            audioStartTime = now();
            sentSince = audioStartTime;
            sentBytes = 0;
            pushUrl = config.getPushUrl();
        }
        Logger.info(TAG, "push to " + pushUrl + " uid(" + config.getUid() + ") urs(" + config.getUrs()
                + ") src(" + config.getSource() + ")");
        if (!audioMuted) {
            startAudio();
        }
        listener.dispatchEvent(1011, null);
    }

    public void stop() {
        if (pushUrl == null) {
            return;
        }
        stopAudio();
        pushUrl = null;
        listener.dispatchEvent(3002, null);
    }

    public void release() {
        stop();
    }

    public boolean isLiveStreaming() {
        return pushUrl != null;
    }

    /** A muted live records no sound; the microphone is released until unmuted. */
    public void muteAudio(boolean mute) {
        audioMuted = mute;
        if (mute) {
            stopAudio();
        } else if (pushUrl != null) {
            startAudio();
        }
    }

    public void setDevMode(boolean dev) {
        Logger.info(TAG, "dev mode " + dev + ", switches at " + SwitchApi.switchUrl);
    }

    public void enableLog(boolean enabled) {
        log = enabled;
    }

    public long getAudioStartTime() {
        return audioStartTime;
    }

    /** Bytes a second pushed since the last call. */
    public synchronized long getUploadSpeed() {
        long now = now();
        long speed = sentBytes * 1000 / Math.max(1, now - sentSince);
        sentBytes = 0;
        sentSince = now;
        return speed;
    }

    /** How long, in ms, the last packet took from its capture to its push. */
    public synchronized long getUploadLatency() {
        return latency;
    }

    public void appendH264Frame(byte[] frameData, int size, long ts) {
        push(frameData, size, ts);
    }

    private synchronized void push(byte[] data, int size, long ts) {
        if (pushUrl == null) {
            return;
        }
        // Stand-in for CC's RTMP push of the packet to pushUrl.
        sentBytes += size;
        latency = now() - audioStartTime - ts;
        if (log) {
            Logger.log("pushed " + size + " bytes at " + ts + " ms");
        }
    }

    private void startAudio() {
        if (audio != null) {
            return;
        }
        final int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            // No microphone, or no RECORD_AUDIO permission: the live goes on without sound.
            Logger.info(TAG, "no audio");
            record.release();
            return;
        }
        record.startRecording();
        audio = record;
        audioThread = new Thread("CCLiveAudio") {
            @Override
            public void run() {
                byte[] pcm = new byte[size];
                while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    int n = record.read(pcm, 0, pcm.length);
                    if (n > 0) {
                        push(pcm, n, now() - audioStartTime);
                    }
                }
            }
        };
        audioThread.start();
    }

    private void stopAudio() {
        if (audio == null) {
            return;
        }
        audio.stop();
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audio.release();
        audio = null;
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }
}
