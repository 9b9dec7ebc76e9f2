/*
 * H.264 encoder whose input is a virtual display that mirrors a MediaProjection onto the codec's
 * input Surface. prepare configures the codec and the display. startRecording launches a thread
 * that keeps calling frameAvailableSoon while the inherited capture flags allow.
 * signalEndOfInputStream ends the input and sets mIsEOS, which also ends that thread's loop. The
 * capture and stop flags, the codec field and the track state come from MediaEncoder.
 */
package com.netease.cc.screen_record.codec;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class MediaVideoEncoder extends MediaEncoder 
{

	private static final boolean DEBUG = false;
	private static final String TAG = "MediaVideoEncoder";

	private static final String MIME_TYPE = "video/avc";
	private int FRAME_RATE = 25;
	/**
	 * Bits per pixel per frame, used only when no bitrate was given.
	 */
	private static final float BPP = 0.25f;				
	protected static int[] recognizedFormats = { MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface };
	private Surface mSurface;
	private MediaProjection mMediaProjection; 
	private int mWidth, mHeight;
	private int BIT_RATE = 0; 
	private VirtualDisplay mVirtualDisplay;
	private ScreenRecorderThread mScreenRecordThread = null;

	public MediaVideoEncoder (final MediaMuxerWrapper muxer, final MediaProjection mp, 
		int width, int height, int bitRate, int frameRate)
	{
		super(muxer);
		this.mMediaProjection = mp;
		this.FRAME_RATE = frameRate;
		this.BIT_RATE = bitRate;
		this.mWidth = width; 
		this.mHeight = height;
	}

	@Override
	protected void prepare() throws IOException
	{
		// Resets the inherited track and end-of-stream state before a new codec is set up.
		mTrackIndex = -1;
		mIsEOS = false; 
		mMuxerStarted = false;

		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		
		// A bitrate of 0 means compute one. For example, 1200x780 at 30 fps gives 0.25*30*1200*780
		// = 7,020,000 bps, logged as 6.69 Mbps.
		if(BIT_RATE == 0)
			BIT_RATE = calcBitRate();

		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		// Requests a key frame every 2 seconds.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
		
		Log.d(TAG, "frame rate :" + FRAME_RATE);
		Log.d(TAG, "bit rate :" + BIT_RATE);
		
		mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// The input surface must be created after configure and before start, as MediaCodec
		// requires. The virtual display below renders into it.
		mSurface = mMediaCodec.createInputSurface();

		// The display has density 1 and the AUTO_MIRROR flag, so projected frames go straight into
		// the encoder surface with no copy in Java.
		mVirtualDisplay = mMediaProjection.createVirtualDisplay(
			TAG + "-display",
            mWidth, 
            mHeight,
            1, 
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mSurface,
            null,
            null);

		mMediaCodec.start();
	}

	@Override
	protected void release() 
	{
		super.release();
	}

	private int calcBitRate()
	{
		// The product is computed in float and truncated to int.
		final int bitrate = (int)(BPP * FRAME_RATE * mWidth * mHeight);
		Log.i(TAG, String.format("bitrate=%5.2f[Mbps]", bitrate / 1024f / 1024f));
		return bitrate;
	}

	@Override
	protected void startRecording()
	{
		super.startRecording();
		// Each encoder instance starts at most one capture thread.
		if(mScreenRecordThread == null) {
			mScreenRecordThread = new ScreenRecorderThread();
			mScreenRecordThread.start();
		}
	}

	@Override
	protected void signalEndOfInputStream() 
	{
		Log.d(TAG, "sending EOS to encoder");
		// signalEndOfInputStream is only avairable for video encoding with surface
		// and equivalent sending a empty buffer with BUFFER_FLAG_END_OF_STREAM flag.
		mMediaCodec.signalEndOfInputStream();
		mIsEOS = true;
	}

	private class ScreenRecorderThread extends Thread
	{

		@Override
		public void run() {
			// Spins without sleeping until capture ends, a stop is requested or end of stream is
			// sent.
			while (mIsCapturing && !mRequestStop && !mIsEOS) {
				frameAvailableSoon();
			}
		}
	}

}
