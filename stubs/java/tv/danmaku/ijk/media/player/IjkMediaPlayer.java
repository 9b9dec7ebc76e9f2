// Stand-in for CC's build of the ijk player (tv.danmaku.ijk.media.player). It decodes nothing: a start reports,
// on the main thread and in the player's order, the stream's statistics URL, its bit-rate list and free-stream
// flag, full buffering and then a frame every 40 ms while playing; a local file ends after its loops; a
// missing source reports an error.
package tv.danmaku.ijk.media.player;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final long FRAME_MS = 40;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRequestUpdateTexture textureListener;
    private onGetVbrListListener vbrListener;
    private onNotifyIsFreeStreamListener freeStreamListener;
    private OnBufferingUpdateListener bufferingListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private onReportStatics staticsListener;
    private int loops = 1;
    private int framesLeft = -1;
    private boolean playing;

    /** Name of a hardware H.264 decoder of this device, "" when there is none. */
    public static String getPreferH264Decoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains("video/avc")
                    && !info.getName().startsWith("OMX.google.") && !info.getName().startsWith("c2.android.")) {
                return info.getName();
            }
        }
        return "";
    }

    public void setDevMode(int mode) {}
    public void setOnReUpdateTextureListener(OnRequestUpdateTexture l) { textureListener = l; }
    public void setOnGetVbrListListener(onGetVbrListListener l) { vbrListener = l; }
    public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener l) { freeStreamListener = l; }
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { bufferingListener = l; }
    public void setOnErrorListener(OnErrorListener l) { errorListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { completionListener = l; }
    public void setOnReportStatics(onReportStatics l) { staticsListener = l; }
    public void setLoopLocalFileNumber(int loops) { this.loops = loops; }
    // Nothing is decoded, so where frames go and how they sound changes nothing here.
    public void setHardDecodeTexture(int textureId) {}
    public void setTextureId(int textureId) {}
    public void setMediaCodecEnabled(boolean enabled) {}
    public void setMuted(int muted) {}
    public void setAvCodecOption(String key, String value) {}
    public void setFrameDrop(int drop) {}

    /** A live stream; vbr lists the bit rates, separated by ';'. Returns -1 without a stream URL. */
    public int StartPlay(String url, String vbr, String token, long timestamp, String uid, String nloc,
                         String product, boolean free) {
        if (url == null || url.isEmpty()) {
            post(new Runnable() { public void run() { error(); } });
            return -1;
        }
        final String statics = url;
        final String vbrs = vbr == null ? "" : vbr;
        final int isFree = free ? 1 : 0;
        post(new Runnable() {
            public void run() {
                if (staticsListener != null) staticsListener.reportHttpStatics(statics);
                if (vbrListener != null) vbrListener.setVbrList(Arrays.asList(vbrs.split(";")), vbrs.split(";")[0]);
                if (freeStreamListener != null) freeStreamListener.notifyIsFreeStream(isFree);
            }
        });
        play(-1);
        return 0;
    }

    /** A local video file, played setLoopLocalFileNumber times. Returns -1 when the file is missing. */
    public int StartPlay(String path) {
        if (path == null || !new File(path).isFile()) {
            post(new Runnable() { public void run() { error(); } });
            return -1;
        }
        play(Math.max(1, loops) * 25);
        return 0;
    }

    private void play(int frames) {
        framesLeft = frames;
        playing = true;
        post(new Runnable() {
            public void run() {
                if (bufferingListener != null) bufferingListener.onBufferingUpdate(IjkMediaPlayer.this, 100);
                nextFrame();
            }
        });
    }

    private void nextFrame() {
        if (!playing) {
            return;
        }
        if (framesLeft == 0) {
            playing = false;
            if (completionListener != null) completionListener.onCompletion(this);
            return;
        }
        if (framesLeft > 0) {
            framesLeft--;
        }
        if (textureListener != null) textureListener.onRequestUpdateTexture();
    }

    /** The caller copied the frame; the next one follows after a frame's time. */
    public void updateTextureContent() {
        handler.postDelayed(new Runnable() { public void run() { nextFrame(); } }, FRAME_MS);
    }

    private void error() {
        if (errorListener != null) errorListener.onError(this, 1, -1);
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    public void pause() {
        playing = false;
    }

    public void start() {
        if (!playing && framesLeft != 0) {
            playing = true;
            post(new Runnable() { public void run() { nextFrame(); } });
        }
    }

    public void stop() {
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        stop();
        textureListener = null;
        vbrListener = null;
        freeStreamListener = null;
        bufferingListener = null;
        errorListener = null;
        completionListener = null;
        staticsListener = null;
    }

    /** Opens the CC app when it is installed. */
    public void OpenCCApp(Activity activity, String app) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(app);
        if (launch != null) {
            activity.startActivity(launch);
        }
    }
}
