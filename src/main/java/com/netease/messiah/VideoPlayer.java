/*
 * Full-screen activity that plays one video, either from the APK assets or from a file path given
 * in the launching intent, and reports its end through Platform.OnVideoPlayEnd. onCreate reads the
 * intent extras and wires up the surface. surfaceCreated builds the MediaPlayer and calls Play,
 * which prepares it asynchronously. onVideoSizeChanged sizes the SurfaceView and records the video
 * dimensions, which onPrepared checks before it starts playback. Completion, back, onStop, a tap
 * or the skip button, and any load error all lead to stopVideo, which releases the player, fires
 * the callback and finishes the activity only once, guarded by mStopped.
 */
package com.netease.messiah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoPlayer extends Activity implements
MediaPlayer.OnPreparedListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnVideoSizeChangedListener,
SurfaceHolder.Callback {
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private MediaPlayer mMediaPlayer = null;
    private Button mSkipButton = null;

    private String mVideoPath;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Only 0x01 selects aspect-preserving fit in landscape; any other value, including the default
     * 0, stretches the view to the full screen size.
     */
    private int mVideoScaleMode;
    /**
     * 0x01 makes a tap stop the video, and 0x63 makes a tap reveal the skip button, which then
     * stops it; any other value installs no touch listener, so only completion, back or onStop end
     * playback.
     */
    private int mVideoControlMode;
    private boolean mInAsset = false;
    /**
     * Set by the first stopVideo call so that later calls from completion, onStop or back do
     * nothing.
     */
    private boolean mStopped = false;

    /**
     * Used before KitKat: dims the bars and hides the status bar, but leaves the navigation bar in
     * place.
     */
    private static final int OTHER_UI_OPTION = View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * From KitKat on, immersive mode also hides the navigation bar; onWindowFocusChanged applies
     * it again whenever the window regains focus.
     */
    @SuppressLint("InlinedApi")
    private static final int KITKAT_UI_OPTION = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            ;

    /**
     * The layout and view ids are looked up by name at run time, so the resources videoview,
     * surfaceView1 and button1 must exist in this package for the casts and calls below to work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MediaPlayer", "onCreate");
        super.onCreate(savedInstanceState);
        // hide title bar and keep the screen on
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // create a view from the layout resource
        setContentView(getResources().getIdentifier("videoview", "layout",
                getPackageName()));
        // get intent parameters
        Intent intent = getIntent();
        mVideoPath = intent.getStringExtra("videoPath");
        // Missing extras fall back to 0 or false, which means full-screen stretch, no touch
        // control and a plain file path.
        mVideoScaleMode = intent.getIntExtra("videoScaleMode", 0);
        mVideoControlMode = intent.getIntExtra("videoControlMode", 0);
        mInAsset = intent.getBooleanExtra("inAsset", false);
        // get the surfaceview for later use
        mSurfaceView = (SurfaceView) findViewById(getResources().getIdentifier(
                "surfaceView1", "id", getPackageName()));
        mSurfaceView.setVisibility(View.VISIBLE);
        mSurfaceView.setFocusable(true);
        mSurfaceView.requestFocus();
        mSurfaceView.setClickable(true);
        // set the holder callback
        mSurfaceHolder = mSurfaceView.getHolder();
        // Playback cannot begin until surfaceCreated fires on this callback, because the player
        // needs a live surface to draw into.
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // get the skip button, hidden at first
        mSkipButton = (Button) findViewById(getResources().getIdentifier(
                "button1", "id", getPackageName()));
        // Stays hidden until a tap in control mode 0x63 reveals it.
        mSkipButton.setVisibility(View.GONE);
        // set touch listener
        if (mVideoControlMode == 0x01) {
            // Returning true consumes every touch, but only ACTION_DOWN acts, so a single press
            // stops the video once.
            mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event != null) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            stopVideo();
                        }
                    }
                    return true;
                }
            });
        } else if (mVideoControlMode == 0x63) {
            mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event != null) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mSkipButton.setVisibility(View.VISIBLE);
                        }
                    }
                    return true;
                }
            });
            // set skip button listener
            mSkipButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopVideo();
                }
            });
        } 
        // The same flags are applied again in onWindowFocusChanged, because the system can clear
        // them, for example when the user swipes the bars into view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mSurfaceView.setSystemUiVisibility(KITKAT_UI_OPTION);
        } else {
            mSurfaceView.setSystemUiVisibility(OTHER_UI_OPTION);
        }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /* let the window extend into the display cutout area */
            WindowManager.LayoutParams layoutParams =  getWindow().getAttributes();  
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;  
            getWindow().setAttributes(layoutParams);
        }
        
    }

    @Override 
    public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
          // Runs each time the window regains focus, for example after the notification shade
          // closes, so the bars are hidden again.
          if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
              mSurfaceView.setSystemUiVisibility(KITKAT_UI_OPTION);
          } else {
              mSurfaceView.setSystemUiVisibility(OTHER_UI_OPTION);
          }
        }
    }

    @Override  
    public void onStop() {  
        super.onStop();  
        // Leaving the activity ends playback for good: stopVideo finishes the activity, so
        // onResume never resumes a video.
        stopVideo();
    }  
  
    @Override  
    public void onResume() {  
        super.onResume();  
 
    }  


    // implements SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d("MediaPlayer", "surface changed");
    }

    /**
     * A new MediaPlayer is built each time the surface is created; setup errors are only logged,
     * and Play is still called afterwards.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("MediaPlayer", "surface created start!");
        // create a mediaplayer
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MediaPlayer", "surface create error");
        }
        Log.d("MediaPlayer", "surface created end!");
        // to play the video
        Play(mVideoPath);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("MediaPlayer", "surface destroyed");
    }


    // implements MediaPlayer.OnVideoSizeChangedListener
    public void onVideoSizeChanged(MediaPlayer mp, int arg1, int arg2) {
        // Fires once the decoder knows the frame size; besides sizing the view, this is where
        // mVideoWidth and mVideoHeight get stored for onPrepared.
        setFitToFillAspectRatio(mp, arg1, arg2);
    }

    // implements MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only if onVideoSizeChanged has already stored a nonzero size; otherwise
        // the player stays prepared but not started.
        if(mVideoWidth != 0 && mVideoHeight != 0)
        {
        // now play video
        Log.d("MediaPlayer", "video width : " + mVideoWidth + " height : " + mVideoHeight);
        mp.start();
        mMediaPlayer.setDisplay(mSurfaceHolder);
        }
        else
        {
            Log.d("MediaPlayer", "video is invaild , width : " + mVideoWidth + " height : " + mVideoHeight);
        }
    }

    // implements MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mp) {
        // The natural end of the video takes the same exit path as a skip.
        stopVideo();

    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the activity closes only through stopVideo, after the end
        // callback has fired.
        stopVideo();
    }

    /**
     * Every exit path calls this method, and the mStopped guard makes release,
     * Platform.OnVideoPlayEnd and finish happen once, even when onCompletion is followed by
     * onStop.
     */
    public void stopVideo() {
        // dont execute stop twice
        if(mStopped) return;
        mStopped = true;

        if (mMediaPlayer != null) {
            try {
                // stop throws IllegalStateException when the player never reached a prepared or
                // started state, for example after a failed load; release still runs after the
                // catch.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                Log.d("MediaPlayer", "stop in invalid state");
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // hide surface view
        mSurfaceView.setVisibility(View.GONE);
        Log.d("MediaPlayer", "play video stop");

        // trigger callback
        Platform.OnVideoPlayEnd(mVideoPath);
        finish();
        // Passing 0 for both animation ids removes the transition when returning to the previous
        // screen.
        overridePendingTransition(0, 0);

    }

    // play the video
    private boolean Play(String filepath) {
        // make surface view visible
        mSurfaceView.setVisibility(View.VISIBLE);

        // reset puts the player back in the idle state, which setDataSource requires.
        mMediaPlayer.reset();
        if (mInAsset) {
            try {

                // openFd works only on assets stored uncompressed in the APK; a compressed asset
                // throws IOException and the video ends at once.
                AssetFileDescriptor fd = getAssets().openFd(filepath);
                // get long for file offset
                long offset = fd.getStartOffset();
                // The offset and length mark the asset's bytes inside the APK file, so the player
                // reads only that slice of the shared descriptor.
                long length = fd.getLength();
                // start play a asset file
                mMediaPlayer
                        .setDataSource(fd.getFileDescriptor(), offset, length);
                mMediaPlayer.setDisplay(mSurfaceHolder);
                // prepareAsync returns at once; playback begins later through onPrepared.
                mMediaPlayer.prepareAsync();

            } catch (IOException e) {
                e.printStackTrace();
                Log.d("MediaPlayer", "play video in asset error");
                stopVideo();
            }
        } else {
            try {
                // Any failure here, including a missing file or a null path, ends the video at
                // once through stopVideo, so the end callback still fires.
                FileInputStream in = new FileInputStream(new File(filepath));
                FileDescriptor fd = in.getFD();

                mMediaPlayer.setDataSource(fd);
                mMediaPlayer.setDisplay(mSurfaceHolder);
                
                mMediaPlayer.prepareAsync();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("MediaPlayer", "play video error");
                stopVideo();
            }
        }
        // Always returns true, even when loading failed; errors surface only through stopVideo.
        return true;
    }

    /**
     * arg1 and arg2 are not used; the size is read back from the player itself.
     */
    private void setFitToFillAspectRatio(MediaPlayer mp, int arg1, int arg2) {
        // Get the dimensions of the video
        if (mp != null) {

            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            // A zero dimension means the player reports no video size, so playback ends here
            // rather than dividing by zero in the ratios below.
            if (mVideoWidth == 0 || mVideoHeight == 0) {
                stopVideo();
                return;
            }
            // Get the size of the screen
            Point point = new Point();
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // getRealSize includes the area under the system bars, which matches the immersive
                // full-screen window; older versions fall back to getMetrics.
                defaultDisplay.getRealSize(point);
            } else {
                DisplayMetrics  metrics = new  DisplayMetrics();
                
                defaultDisplay.getMetrics(metrics);
                point.x = metrics.widthPixels;
                point.y = metrics.heightPixels;
            }
            Integer widthIntegere = point.x;
            Integer heightInteger = point.y;
            
            int screenWidth = widthIntegere.intValue();
            int screenHeight = heightInteger.intValue();
            // Get the SurfaceView layout parameters
            android.view.ViewGroup.LayoutParams lp = mSurfaceView
                    .getLayoutParams();

            // set the new parameters
            float video_ratio = (float) mVideoWidth / mVideoHeight;
            float screen_ratio = (float) screenWidth / screenHeight;

            // use follow viode scale mode
            if (mVideoScaleMode == 0x01) {
                if (screenWidth > screenHeight) { // landscape, keep the video aspect ratio
                     // Example: a 2400x1080 screen (ratio 2.22) with a 1920x1080 video (ratio
                     // 1.78) takes this branch, giving height 1080 and width
                     // 1920*(1080/1080)=1920; a 1920x1080 screen with a 2400x1000 video (2.4)
                     // takes the else branch, giving width 1920 and height 1000*(1920/2400)=800.
                     if (screen_ratio > video_ratio){
                        lp.height = screenHeight;
                        lp.width = (int) (mVideoWidth * ((float) screenHeight / (float) mVideoHeight));
                     }else {
                        lp.width = screenWidth;
                        lp.height = (int) (mVideoHeight * ((float) screenWidth / (float) mVideoWidth));
                     }
                } else { // portrait
                    // In portrait the view is stretched to the full screen, whatever the video
                    // ratio.
                    lp.width = screenWidth;
                    lp.height = screenHeight;
                }
            } 
            else {
                //use width/height all full screen
                lp.width = screenWidth;
                lp.height = screenHeight;
            }

                

            Log.d("MediaPlayer", "screen width : " + screenWidth + " height : "
                    + screenHeight);
            Log.d("MediaPlayer", "video play width : " + lp.width + " height : "
                    + lp.height);
            // commit the params
            mSurfaceView.setLayoutParams(lp);
        }
    }

}
