/*
 * Wraps an IjkMediaPlayer that plays a live stream or a local video into a game texture, and
 * relays player events to native code as strings. After initialize publishes the instance and
 * registers with native code, StartLive or StartLiveWithLocalVideo creates the single player,
 * wires its listeners and starts playback. UpdateFrame, MuteLive, Pause and the option setters act
 * on the player only while it exists, and StopLive releases it. The redraw listener sets the
 * static updated flag, which UpdateFrame consumes to refresh the texture. Message control and
 * fetching go straight to CCMsgSdk and do not need a player.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

import com.CCMsgSdk.CCMsgSdk;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CCLive
{
    public static CCLive instance = null;

    static {
        // Loaded when the class is first initialised so the native callbacks at the end can be
        // bound.
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        System.loadLibrary("Game");
    }

    public CCLive(Activity activity)
    {
        mActivity = activity;
    }

    public static CCLive getInstance()
    {
        // Returns null until initialize has run on some object.
        if (instance == null)
        {
            Log.e("Messiah CCLive", "instance is null");
        }
        return instance;
    }

    public void initialize()
    {
        instance = this;
        CCLive.NativeRegisterClass();
    }

    public void onDestroy()
    {
        StopLive();
    }

    public boolean IsSupportHardDec()
    {
        // True only for a non-null, non-empty preferred H.264 decoder name; an empty name counts
        // as no hardware decoder.
        String decName = IjkMediaPlayer.getPreferH264Decoder();
        if (decName == null)
        {
            Log.e("Messiah CCLive", "IsSupportHardDec: null");
            return false;
        }
        else
        {
            Log.e("Messiah CCLive", "IsSupportHardDec: " + decName);
            return !decName.equals("");
        }
    }

    public int StartLive(String movie, String vbr, String token, String uid, String nloc, String product, long timestamp, int textureId, int oldLiveId, boolean isOes)
    {
        // Without an activity the method returns 0 and creates nothing.
        if (mActivity == null)
        {
            return 0;
        }
        try
        {
            // Only one player may exist. A second start returns 0 and leaves the running player as
            // it is, so call StopLive before starting again.
            if (mPlayer != null)
            {
                return 0;
            }

            Log.e("Messiah CCLive", "StartLive Begin : " + textureId);
            mPlayer = new IjkMediaPlayer();
            mPlayer.setDevMode(0);
            mPlayer.setOnReUpdateTextureListener(mOnRequestRedraw);
            mPlayer.setOnGetVbrListListener(mOnGetVideoUrlListener);
            mPlayer.setNotifyIsFreeStreamListener(mNotifyIsFreeStreamListener);
            mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mPlayer.setOnErrorListener(mErrorListener);
            mPlayer.setOnCompletionListener(mCompListener);
            mPlayer.setOnReportStatics(mReportStaics);

            // With isOes the texture is given as the hardware-decode target and MediaCodec is
            // enabled; otherwise it is set as a plain texture with MediaCodec disabled.
            if (isOes)
            {
                mPlayer.setHardDecodeTexture(textureId);
                mPlayer.setMediaCodecEnabled(true);
                Log.e("Messiah CCLive", "StartLive OES");
            } else {
                mPlayer.setTextureId(textureId);
                mPlayer.setMediaCodecEnabled(false);
                Log.e("Messiah CCLive", "StartLive Not OES");
            }

            int ret = mPlayer.StartPlay(movie, vbr, token, timestamp, uid, nloc, product, false);
            // ret is only logged; the method returns 1 whenever StartPlay returns without
            // throwing.
            Log.e("Messiah CCLive", "StartLive Begin res : " + ret);

            return 1;
        }
        catch(Exception e)
        {
            Log.e("Messiah CCLive", "StartLive Failed");
            return 0;
        }
    }

    public int StartLiveWithLocalVideo(String localVideoName, int textureId, boolean isOes) {
        if (mActivity == null)
        {
            return 0;
        }

        try {
            if (mPlayer != null)
            {
                return 0;
            }

            Log.e("Messiah CCLive", "StartLiveWithLocalVideo Begin : " + localVideoName);
            mPlayer = new IjkMediaPlayer();
            mPlayer.setDevMode(0);
            mPlayer.setOnReUpdateTextureListener(mOnRequestRedraw);
            mPlayer.setOnGetVbrListListener(mOnGetVideoUrlListener);
            mPlayer.setNotifyIsFreeStreamListener(mNotifyIsFreeStreamListener);
            mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mPlayer.setOnErrorListener(mErrorListener);
            mPlayer.setOnCompletionListener(mCompListener);
            mPlayer.setOnReportStatics(mReportStaics);

            // Uses mLoopCount, which defaults to 1 or holds the value from an earlier
            // SetLoopCount.
            mPlayer.setLoopLocalFileNumber(mLoopCount);

            if (isOes) {
                mPlayer.setHardDecodeTexture(textureId);
                mPlayer.setMediaCodecEnabled(true);
                Log.e("Messiah CCLive", "StartLiveWithLocalVideo OES");
            } else {
                mPlayer.setTextureId(textureId);
                mPlayer.setMediaCodecEnabled(false);
                Log.e("Messiah CCLive", "StartLiveWithLocalVideo Not OES");
            }

            int ret = mPlayer.StartPlay(localVideoName);
            Log.e("Messiah CCLive", "StartLiveWithLocalVideo Begin res : " + ret);

            return 1;
        } catch(Exception e) {
            Log.e("Messiah CCLive", "StartLiveWithLocalVideo Failed");
            return 0;
        }
    }

    public boolean UpdateFrame()
    {
        // Returns false while no player exists.
        if (mPlayer == null)
        {
            return false;
        }
        // The flag is cleared before the texture update, so each redraw request causes at most one
        // updateTextureContent call and one true result.
        if (updated)
        {
            updated = false;
            mPlayer.updateTextureContent();
            return true;
        }
        return false;
    }

    public void MuteLive(int mute)
    {
        if (mPlayer == null)
        {
            return;
        }
        mPlayer.setMuted(mute);
    }

    public void SetLoopCount(int loopCount) {
        // Stored even without a player, so the next StartLiveWithLocalVideo applies it; a running
        // player gets it immediately.
        mLoopCount = loopCount;

        if (mPlayer == null) {
            return;
        }

        mPlayer.setLoopLocalFileNumber(mLoopCount);
    }

    public void OpenCCApp(String cc_app_name) {
        if (mPlayer == null) {
            return;
        }

        // Passes the stored activity along with the app name.
        mPlayer.OpenCCApp(mActivity, cc_app_name);
    }

    public void StopLive()
    {
        if (mPlayer != null)
        {
            // Detaches the texture, bitrate-list, free-stream and error listeners before stop and
            // release. Clearing mPlayer afterwards lets the next start create a new player.
            mPlayer.setOnReUpdateTextureListener(null);
            mPlayer.setOnGetVbrListListener(null);
            mPlayer.setNotifyIsFreeStreamListener(null);
            mPlayer.setOnErrorListener(null);
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            Log.e("Messiah CCLive", "StopLive");
        }
    }

    public void Pause(int pause)
    {
        if (mPlayer == null)
        {
            return;
        }
        // A value of 0 resumes playback; any other value pauses it.
        if (pause == 0)
        {
            mPlayer.start();
        }
        else
        {
            mPlayer.pause();
        }
    }

    public void SetAvCodecOption(String key, String value) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setAvCodecOption(key, value);
    }

    public void SetFrameDrop(int d) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setFrameDrop(d);
    }

    public int ControlLiveMsg(String a, int b) {
        // Works without a player; a and b go to the message SDK as they are.
        return CCMsgSdk.shareInstance().control(a, b);
    }

    public Object[] FetchMessage() {

        // Converts the fetched message list to an array for native callers.
        return CCMsgSdk.shareInstance().fetchMessage().toArray();
    }

    private Activity mActivity = null;
    public IjkMediaPlayer mPlayer = null;
    public int mLoopCount = 1;

    /**
     * Static and shared by all instances: the redraw listener sets it and UpdateFrame clears it.
     */
    public static boolean updated = false;
    private IMediaPlayer.OnRequestUpdateTexture mOnRequestRedraw = new IMediaPlayer.OnRequestUpdateTexture()
    {
        @Override
        public void onRequestUpdateTexture()
        {
            updated = true;
        }
    };
    private IMediaPlayer.onGetVbrListListener mOnGetVideoUrlListener = new IMediaPlayer.onGetVbrListListener()
    {
        @Override
        public void setVbrList(List<String> list, String source)
        {
            // Joins the bitrate names with ';' and takes the first as source_vbr. For example,
            // [high, mid, low] gives "high;mid;low" and "high", and an empty list gives two empty
            // strings.
            String vbrs = "";
            String source_vbr = "";
            for (int i = 0; i < list.size(); i++)
            {
                vbrs += list.get(i);
                if (i<list.size()-1) {
                    vbrs += ";";
                }

                if (i == 0) {
                    source_vbr = list.get(0);
                }
            }
            OnVbrsUpdate(vbrs, source_vbr);
        }
    };
    private IMediaPlayer.onNotifyIsFreeStreamListener mNotifyIsFreeStreamListener = new IMediaPlayer.onNotifyIsFreeStreamListener()
    {
        @Override
        public void notifyIsFreeStream(int isFreeStream)
        {
            // Each notification has the form android:<event>:<value>; for example, a free-stream
            // flag of 1 gives "android:netfree:1".
            OnNotify("android:netfree:" + isFreeStream);
        }
    };
    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener()
    {
        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent)
        {
            // For example, 50 percent buffered gives "android:buffer:50".
            OnNotify("android:buffer:" + percent);
        }
    };
    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1)
        {
            Log.e("Messiah CCLive", "OnErrorListener : " + i + ":" + i1);
            // The two codes are joined with colons; codes 1 and 5 give "android:error:1:5".
            OnNotify("android:error:" + i + ":" + i1);
            // Returns true to report the error as handled by this listener.
            return true;
        }
    };
    private IMediaPlayer.OnCompletionListener mCompListener = new IMediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer)
        {
            // Completion always sends the fixed value 1.
            OnNotify("android:finish:1");
        }
    };

    private IMediaPlayer.onReportStatics mReportStaics = new IMediaPlayer.onReportStatics() {
        @Override
        public void reportHttpStatics(String url) {
            // Passes each reported statistics URL through unchanged.
            OnNotify("android:url:" + url);
        }
    };

    /**
     * Implemented natively and called from the listeners above.
     */
    public static native void OnVbrsUpdate(String a, String b);
    public static native void OnNotify(String a);
    public static native void NativeRegisterClass();
}
