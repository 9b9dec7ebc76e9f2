/*
 * Singleton that records the screen to a movie file on API 21 and above. A caller first runs
 * prepareRecording and forwards the activity result to onActivityResult, which obtains the
 * MediaProjection. It may then set quality, audio source and path. Start builds a
 * MediaMuxerWrapper with a video encoder, plus an audio encoder unless the source is NONE. Stop
 * ends recording and also stops the projection, so each new recording needs a fresh
 * onActivityResult.
 */
package com.netease.cc.screen_record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

import com.netease.cc.screen_record.codec.IStopRecordCallback;
import com.netease.cc.screen_record.codec.MediaAudioEncoder;
import com.netease.cc.screen_record.codec.MediaMuxerWrapper;
import com.netease.cc.screen_record.codec.MediaVideoEncoder;

import java.io.IOException;

public class CCRecorder {


	public static final int CCVIDEO_QUALITY_LOW = 0;
	public static final int CCVIDEO_QUALITY_MEDIUM = 1;
	public static final int CCVIDEO_QUALITY_HIGH = 2;
    public static final int CCVIDEO_QUALITY_SUPER = 3;

	public static final int CCVIDEO_AUDIO_SRC_NONE = 0;
	public static final int CCVIDEO_AUDIO_SRC_MIC = 1;
	public static final int CCVIDEO_AUDIO_SRC_SYS = 2;

	/**
	 * These defaults (1200x780 at 30 fps, bitrate 0) apply until setQuanlity runs. With bitrate 0,
	 * MediaVideoEncoder computes 0.25*30*1200*780 = 7,020,000 bps.
	 */
	private int mWdith = 1200;
	private int mHeight = 780;
	private int mFps = 30;
	private int mBitrate;
	private static CCRecorder _instance = null;
	private static final String TAG = "CCRecorder";
	private MediaProjectionManager mMediaProjectionManager;
	private MediaProjection mMediaProjection = null;
	private MediaMuxerWrapper mMuxer = null;
	private boolean mRecording = false;
	private int mAudioSource = CCVIDEO_AUDIO_SRC_MIC;
	private int mQuanlity = CCVIDEO_QUALITY_MEDIUM;
	private String mMoviePath = "";
    private IStopRecordCallback mStopRecordCallback;

	/**
	 * Returns null below API 21, so callers must check the result. The instance is created on
	 * first call.
	 */
	public static CCRecorder SharedCCRecorder () {
		if (getAndroidSDKVersion() < 21) 
			return null;
		if (_instance == null)
			_instance = new CCRecorder();
		return _instance;
	}

	private CCRecorder() 
	{

	}


	/**
	 * requestCode is ignored. Returns -1 when no projection could be obtained, 0 otherwise. Start
	 * passes mMediaProjection to the video encoder, so this must succeed first.
	 */
	public int onActivityResult(Activity activity,int requestCode, int resultCode, Intent mediaProjectionIntent) {
        mMediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

		mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, mediaProjectionIntent);
		if (mMediaProjection == null) 
		{
			Log.e("@@", "media projection is null");
			return -1;
		}

		return 0;
	}

	public void prepareRecording(Activity activity) {
		mMediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		Intent intent = mMediaProjectionManager.createScreenCaptureIntent();
		// Request code 1; the resulting activity result should be forwarded to onActivityResult.
		activity.startActivityForResult(intent, 1);
	}

    public void SetStopRecordCallBack(IStopRecordCallback callback){
        mStopRecordCallback = callback;
    }

	/**
	 * Returns -2 while a muxer exists, -1 if setup throws IOException, and 0 on success. The
	 * encoder instances are not stored; each receives the muxer in its constructor.
	 */
	public int Start() {
		if(mMuxer != null) {
			return -2;
		} else {
			try {
				mMuxer = new MediaMuxerWrapper(mMoviePath);
                mMuxer.setStopRecordCallback(mStopRecordCallback);
				new MediaVideoEncoder(mMuxer, mMediaProjection, mWdith, mHeight, mBitrate, mFps);
				if(this.mAudioSource != CCVIDEO_AUDIO_SRC_NONE)
					new MediaAudioEncoder(mMuxer);

				mMuxer.prepare();
				mMuxer.startRecording();
			} catch (IOException e) {
				// Clearing the muxer lets Start be retried after a failure instead of returning
				// -2.
				mMuxer = null;
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Returns -1 when nothing is recording. The projection is stopped and dropped here, so a
	 * restart requires another projection.
	 */
	public int Stop() {
		if (mMuxer != null) {
			mMuxer.stopRecording();
			mMuxer = null;

			mMediaProjection.stop();
			mMediaProjection = null;
		} else {
			return -1;
		}
		return 0;
	}

	public boolean isRecording() {
		if (mMuxer != null)
			return mMuxer.isStarted();
		return false;
	}


	public static int getAndroidSDKVersion() {  
		int version = -1;  
		try {  
			// Parses the string SDK field and returns -1 when it is not numeric.
			version = Integer.valueOf(android.os.Build.VERSION.SDK);  
		} catch (NumberFormatException e) {
			e.printStackTrace();  
		}  
		return version;  
	}  


	public int getAudioSource() {
		return mAudioSource;
	}

	/**
	 * Start only compares this with NONE, so MIC and SYS both add the same MediaAudioEncoder.
	 */
	public void setAudioSource(int mAudioSource) {
		this.mAudioSource = mAudioSource;
	}

	public String getMoviePath() {
		// With no path set, this reads the path chosen by the muxer and caches it in mMoviePath.
		if (mMoviePath.isEmpty())
			mMoviePath = mMuxer.getOutputPath();
		
		return mMoviePath;
	}

	public void setMoviePath(String mMoviePath) {
		this.mMoviePath = mMoviePath;
	}

	public int getQuanlity() {
		return mQuanlity;
	}

	/**
	 * Level 0 gives 640x480 at 20 fps and 800 kbps, 1 gives 720x640 at 20 fps and 1.2 Mbps, 2
	 * gives 960x720 at 25 fps and 1.5 Mbps, and 3 gives 1280x1080 at 30 fps and 2 Mbps. Any other
	 * value is stored but leaves size, fps and bitrate unchanged. Changes take effect at the next
	 * Start.
	 */
	public void setQuanlity(int mQuanlity) {
		this.mQuanlity = mQuanlity;

		switch (mQuanlity) {
			case 0: {
				setWdith(640);
				setHeight(480);
				setFps(20);
				setBitrate(800000);
			} break;

			case 1: {
				setWdith(720);
				setHeight(640);
				setFps(20);
				setBitrate(1200000);
			} break;

			case 2: {
				setWdith(960);
				setHeight(720);
				setFps(25);
				setBitrate(1500000);
			} break;

            case 3: {
                setWdith(1280);
                setHeight(1080);
                setFps(30);
                setBitrate(2000000);
            } break;
		}
	}

	public int getWdith() {
		return mWdith;
	}

	public void setWdith(int mWdith) {
		this.mWdith = mWdith;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	public int getFps() {
		return mFps;
	}

	public void setFps(int mFps) {
		this.mFps = mFps;
	}

	public int getBitrate() {
		return mBitrate;
	}

	public void setBitrate(int mBitrate) {
		this.mBitrate = mBitrate;
	}



}
