package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.netease.mpay.oversea.SdkRegistry;
import com.netease.mpay.oversea.config.SdkConfig;
import com.netease.mpay.oversea.module.LaunchTypeTwentyThreeHandler;
import com.netease.mpay.oversea.tools.Utils;

/**
 * Hosts a login or SDK flow. The "launch_type" extra picks an AbstractHandler, and lifecycle
 * events are forwarded to it.
 */
public class MpayActivity extends FragmentActivity {
    private static final String TAG = MpayActivity.class.getSimpleName();

    /**
     * Stores the caller's orientation in the intent. The launch type usually doubles as the
     * request code; the error dialog takes its code from the caller instead.
     */
    protected static void startForResult(Activity activity, Intent intent, int launchType) {
        intent.putExtra("activity_orientation", activity.getRequestedOrientation());
        activity.startActivityForResult(intent, launchType);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchAmazonLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 19);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 19);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchDmmLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 14);
        // DMM and permission flows start MpayInterimActivity, not this class. createHandler here
        // has no case for 14 or 20.
        intent.setClass(activity, MpayInterimActivity.class);
        startForResult(activity, intent, 14);
    }

    public static void launchErrorDialog(Activity activity, Intent intent, int requestCode) {
        intent.putExtra("launch_type", 4);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, requestCode);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchFacebookLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 10);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 10);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchGoogleLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 11);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 11);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchGuestLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 12);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 12);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchLineGameLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 22);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 22);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchLineLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 21);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 21);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchPermission(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 20);
        intent.setClass(activity, MpayInterimActivity.class);
        startForResult(activity, intent, 20);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchPsnLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 25);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 25);
    }

    public static void launchSteamLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 18);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 18);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchTokenLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 24);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 24);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchTwitterLogin(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 13);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 13);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchUnbind(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 3);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 3);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchWebView(Activity activity, Intent intent) {
        intent.putExtra("launch_type", 15);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, 15);
    }

    protected AbstractHandler createHandler(@NonNull Intent intent) {
        // A missing extra yields -1 and falls to DefaultHandler. The error dialog's type 4 has no
        // case of its own, so it also uses DefaultHandler.
        int launchType = intent.getIntExtra("launch_type", -1);
        AbstractHandler handler;
        switch (launchType) {
            case 12:
                handler = new GuestLoginHandler(MpayActivity.this);
                break;
            case 10:
                handler = new FacebookLoginHandler(MpayActivity.this);
                break;
            case 11:
                // Google services availability is checked each time a handler is created. The
                // fallback handler takes the same launch type.
                if(SdkRegistry.getInstance().getGoogleServices().isAvailable()) {
                    handler = new GoogleLoginHandler(MpayActivity.this);
                } else {
                    handler = new GoogleLoginFallbackHandler(MpayActivity.this);
                }
                break;
            case 13:
                handler = new TwitterLoginHandler(MpayActivity.this);
                break;
            case 19:
                handler = new AmazonLoginHandler(MpayActivity.this);
                break;
            case 18:
                handler = new SteamLoginHandler(MpayActivity.this);
                break;
            case 24:
                handler = new TokenLoginHandler(MpayActivity.this);
                break;
            case 7:
                handler = new LaunchTypeSevenHandler(MpayActivity.this);
                break;
            case 8:
                handler = new LaunchTypeEightHandler(MpayActivity.this);
                break;
            case 9:
                handler = new LaunchTypeNineHandler(MpayActivity.this);
                break;
            case 16:
                handler = new LaunchTypeSixteenHandler(MpayActivity.this);
                break;
            case 23:
                handler = new LaunchTypeTwentyThreeHandler(MpayActivity.this);
                break;
            case 15:
                handler = new WebViewHandler(MpayActivity.this);
                break;
            case 21:
                handler = new LineLoginHandler(MpayActivity.this);
                break;
            case 22:
                handler = new LineGameLoginHandler(MpayActivity.this);
                break;
            case 25:
                handler = new PsnLoginHandler(MpayActivity.this);
                break;
            // Types 15 and 17 both map to WebViewHandler.
            case 17:
                handler = new WebViewHandler(MpayActivity.this);
                break;
            default:
                handler = new DefaultHandler(MpayActivity.this);
                break;
        }
        return handler;
    }

    protected void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void close() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mHandler != null) {
            mHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if(mHandler == null) {
            super.onBackPressed();
        } else {
            // A handler that returns true consumes the back press.
            if(!mHandler.onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.changeLanguage(this, SdkConfig.language);
        if(mHandler != null) {
            mHandler.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
        // a recreated activity is closed unless the SDK state is still available
        if(!mRestoredFromSavedState || SdkConfig.sdkInitialized) {
            Utils.changeLanguage(this, SdkConfig.language);
            Intent intent = getIntent();
            if(intent == null) {
                finish();
            } else {
                setupWindow();
                // The handler is assigned only here. Every finish path leaves it null, which is
                // why each lifecycle forward checks for null.
                mHandler = createHandler(intent);
                mHandler.onCreate(savedInstanceState);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mHandler != null) {
            mHandler.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if(intent != null) {
            createHandler(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mHandler != null) {
            mHandler.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mHandler != null) {
            mHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart() {
        Configuration configuration = new Configuration();
        // Above API 17 the locale is set through setLocale; on older versions the locale field is
        // assigned directly. The language is applied before super.onRestart runs.
        if(Build.VERSION.SDK_INT > 17) {
            configuration.setLocale(Utils.changeLocale(SdkConfig.language));
        } else {
            configuration.locale = Utils.changeLocale(SdkConfig.language);
        }
        onConfigurationChanged(configuration);

        super.onRestart();
        if(mHandler != null) {
            mHandler.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreState(savedInstanceState);
        if(mHandler != null) {
            mHandler.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mHandler != null) {
            mHandler.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This is the marker that restoreState reads back to detect recreation.
        outState.putBoolean("consts0", true);
        if(mHandler != null) {
            mHandler.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(mHandler != null) {
            mHandler.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mHandler != null) {
            mHandler.onStop();
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // If the key is absent, the flag becomes false.
            mRestoredFromSavedState = savedInstanceState.getBoolean("consts0");
        }
    }

    private AbstractHandler mHandler;
    private boolean mRestoredFromSavedState = false;
}
