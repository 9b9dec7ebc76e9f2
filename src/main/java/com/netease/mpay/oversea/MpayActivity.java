/*
 * Static launchers put an int "launch_type" extra into the caller's intent, set the target
 * activity and start it for a result; createHandler later turns that int into an
 * ActivityLifecycleHandler page. The activity builds its handler once in onCreate and then passes
 * lifecycle callbacks, back presses, activity results, permission results and focus changes on to
 * it. A boolean written in onSaveInstanceState is read back by restoreState. This lets onCreate
 * close a recreated activity when the SDK is no longer configured. The login launchers wrap a
 * LoginData parcel in a nested "data" bundle, and pageData unwraps it for the pages.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login2.SdkAvailability;
import com.netease.mpay.oversea.payment.PaymentWebPage;
import com.netease.mpay.oversea.ui.ActivityLifecycleHandler;
import com.netease.mpay.oversea.ui.AmazonLoginPage;
import com.netease.mpay.oversea.ui.BindChannelPage;
import com.netease.mpay.oversea.ui.ChannelLoginActivity;
import com.netease.mpay.oversea.ui.DefaultLoginPage;
import com.netease.mpay.oversea.ui.FacebookLoginView;
import com.netease.mpay.oversea.ui.FeedbackView;
import com.netease.mpay.oversea.ui.GoogleLogin;
import com.netease.mpay.oversea.ui.GooglePlayGamesLoginView;
import com.netease.mpay.oversea.ui.GuestLogin;
import com.netease.mpay.oversea.ui.InheritLogin;
import com.netease.mpay.oversea.ui.LineGameHandler;
import com.netease.mpay.oversea.ui.LineHandler;
import com.netease.mpay.oversea.ui.LoginChannelPage;
import com.netease.mpay.oversea.ui.NintendoLoginPage;
import com.netease.mpay.oversea.ui.PsnLoginPage;
import com.netease.mpay.oversea.ui.SteamLoginPage;
import com.netease.mpay.oversea.ui.ThirdApiLoginPage;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.TwitterLoginPage;
import com.netease.mpay.oversea.ui.UserCenterPage;
import com.netease.mpay.oversea.ui.WebLoginUi;
import com.netease.mpay.oversea.ui.WechatLoginPage;
import com.netease.mpay.oversea.ui.WindowLoginUi;
import com.netease.mpay.oversea.util.AndroidUtils;

/**
 * Hosts a login or SDK flow. The "launch_type" extra picks the page, and lifecycle events are
 * forwarded to it.
 */
public class MpayActivity extends FragmentActivity {
    private static final String TAG = MpayActivity.class.getSimpleName();

    /**
     * Stores the caller's orientation in the intent. The launch type usually doubles as the
     * request code; the error dialog takes its code from the caller instead.
     */
    protected static void startForResult(Activity activity, Intent intent, int launchType) {
        // The orientation is written before startActivityForResult so that the extra is in the
        // intent the new activity receives. It replaces any "activity_orientation" value the
        // caller had already put in the intent.
        intent.putExtra("activity_orientation", activity.getRequestedOrientation());
        // The result returns to the caller's onActivityResult under this code. For example,
        // launchFacebookLogin passes 10, so the caller sees requestCode 10 and resultCode from the
        // page.
        activity.startActivityForResult(intent, launchType);
    }

    /**
     * Intent.putExtra("launch_type", int);
     */
    public static void launchAmazonLogin(Activity activity, Intent intent) {
        // Type 19 matches case 19 in createHandler, which builds an AmazonLoginPage with the data
        // from pageData.
        intent.putExtra("launch_type", 19);
        intent.setClass(activity, MpayActivity.class);
        // The request code equals the launch type, so the caller can tell the Amazon result apart
        // from the other logins by the value 19.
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
        // The request code is 14, the same value as the launch type, even though the target is a
        // different activity class.
        startForResult(activity, intent, 14);
    }

    /**
     * For the pages with no launcher of their own. The request code is the launch type.
     */
    public static void launchWithType(Activity activity, int launchType, Intent intent) {
        // The same value goes into the extra and the request code. launchLogin and
        // launchLoginWithUi both use 23, which createHandler maps to ChannelLoginActivity.
        intent.putExtra("launch_type", launchType);
        intent.setClass(activity, MpayActivity.class);
        startForResult(activity, intent, launchType);
    }

    /**
     * The login home: auto login when one is pending, else the channel buttons.
     */
    public static void launchLogin(Activity activity, TransmissionData.LoginData data) {
        // This passes login_type 0. launchLoginWithUi differs only in passing 1, so both results
        // return under request code 23.
        launchWithType(activity, 23, loginIntent(data, 0));
    }

    /**
     * The login home with its channel buttons at once.
     */
    public static void launchLoginWithUi(Activity activity, TransmissionData.LoginData data) {
        launchWithType(activity, 23, loginIntent(data, 1));
    }

    private static Intent loginIntent(TransmissionData.LoginData data, int loginType) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The parcel is nested in a bundle under "data", and that bundle is stored under the extra
        // "data". pageData reads back exactly this shape. A null data is stored as null and comes
        // back as null.
        bundle.putParcelable("data", data);
        intent.putExtra("data", bundle);
        intent.putExtra("login_type", loginType);
        return intent;
    }

    public static void launchErrorDialog(Activity activity, Intent intent, int requestCode) {
        intent.putExtra("launch_type", 4);
        intent.setClass(activity, MpayActivity.class);
        // The launch type is 4, but the result returns under the caller's requestCode. Type 4
        // falls to the default handler in createHandler.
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
        // The permission flow returns under request code 20 to the caller.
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

    /**
     * Same pattern as the other launchers: type 18 selects SteamLoginPage, and 18 is also the
     * request code.
     */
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

    /**
     * The page's data travels as the "data" parcelable inside the "data" bundle extra; pages that
     * take other data (payment, feedback) read it themselves.
     */
    protected static TransmissionData.LoginData pageData(Intent intent) {
        // If no "data" bundle extra is present, getBundleExtra gives null and the method returns
        // null instead of throwing. Intents built by launchWithType without a bundle reach here.
        Bundle bundle = intent.getBundleExtra("data");
        Object data = bundle == null ? null : bundle.getParcelable("data");
        // The instanceof test turns any parcel that is not a LoginData into null, so callers get
        // either a LoginData or null and never a cast failure here.
        return data instanceof TransmissionData.LoginData ? (TransmissionData.LoginData) data : null;
    }

    protected ActivityLifecycleHandler createHandler(@NonNull Intent intent) {
        // A missing extra yields -1 and an unknown type closes the activity. The error dialog's
        // type 4 has no page of its own either.
        int launchType = intent.getIntExtra("launch_type", -1);
        // The data is read for every type, including pages that ignore it, such as UserCenterPage
        // or FeedbackView.
        TransmissionData.LoginData data = pageData(intent);
        switch (launchType) {
            case 7:
                return new UserCenterPage(this);
            case 8:
                return new LoginChannelPage(this);
            case 9:
                return new BindChannelPage(this);
            case 10:
                return new FacebookLoginView(this, data);
            case 11:
                // Google services availability is checked each time a page is created.
                if (SdkAvailability.isGooglePlayServicesAvailable(this) && SdkManager.getSessionState().isGoogleGamesEnabled()) {
                    return new GooglePlayGamesLoginView(this, data);
                }
                return new GoogleLogin(this, data);
            case 12:
                return new GuestLogin(this, data);
            case 13:
                return new TwitterLoginPage(this, data);
            // Types 15 and 17 both open the web page.
            case 15:
            case 17:
                // pageData returns either null or a LoginData. A null value passes the cast to
                // WebData unchanged.
                return new WebLoginUi(this, (TransmissionData.WebData) data);
            case 16:
                return new InheritLogin(this, data);
            case 18:
                return new SteamLoginPage(this, data);
            case 19:
                return new AmazonLoginPage(this, data);
            case 21:
                return new LineHandler(this, data);
            case 22:
                return new LineGameHandler(this, data);
            case 23:
                return new ChannelLoginActivity(this);
            case 24:
                return new DefaultLoginPage(this, data);
            case 25:
                return new PsnLoginPage(this, data);
            case 26:
                return new FeedbackView(this);
            case 27:
                return new PaymentWebPage(this);
            case 29:
                return new NintendoLoginPage(this, data);
            case 30:
                return new WechatLoginPage(this, data);
            case 31:
                return new ThirdApiLoginPage(this);
            default:
                // The default handler skips the base onCreate and calls finishActivity. Types such
                // as -1, 4, 14 or 20 therefore close as soon as onCreate forwards to the handler.
                return new WindowLoginUi(this) {
                    @Override
                    public void onCreate(Bundle savedInstanceState) {
                        finishActivity();
                    }
                };
        }
    }

    protected void setupWindow() {
        // requestWindowFeature must run before any content view is set. onCreate calls setupWindow
        // before the handler's onCreate, where a page would add its content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void close() {
        // This gives pages and callers a public way to call finish. It does not forward anything
        // to the handler itself; onDestroy does that later.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Super runs first so that fragments hosted by this FragmentActivity get their results
        // before the page does.
        super.onActivityResult(requestCode, resultCode, data);
        if(mHandler != null) {
            mHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if(mHandler == null) {
            // With no handler, as after an early finish in onCreate, the default back behavior
            // applies.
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
        // The app locale is applied to the activity before the handler sees the change, so the
        // page reads resources in the current language.
        AndroidUtils.updateActivityLocale(this);
        if(mHandler != null) {
            mHandler.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the check below. On a first launch the bundle is null and the flag
        // stays false, so the check passes whatever the SDK state.
        restoreState(savedInstanceState);
        // a recreated activity is closed unless the SDK state is still available
        if(!mRestoredFromSavedState || SdkManager.getInstance().isConfigured()) {
            AndroidUtils.updateActivityLocale(this);
            Intent intent = getIntent();
            // With no intent there is nothing to pick a page from. finish is called before
            // setupWindow or any handler is created.
            if(intent == null) {
                finish();
            } else {
                setupWindow();
                // The handler is assigned only here. Every finish path leaves it null, which is
                // why each lifecycle forward checks for null.
                mHandler = createHandler(intent);
                // The saved bundle is passed through unchanged. It is null on a first launch and
                // holds the handler's own keys after recreation.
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
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // created the activity.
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
            configuration.setLocale(AndroidUtils.getCurrentLocale());
        } else {
            configuration.locale = AndroidUtils.getCurrentLocale();
        }
        // The new Configuration carries only the locale. The handler's onConfigurationChanged
        // therefore sees default values in every other field, and updateActivityLocale runs again
        // as well.
        onConfigurationChanged(configuration);

        super.onRestart();
        if(mHandler != null) {
            // The handler's onRestart runs after the locale pass above and after super.onRestart.
            mHandler.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restoreState runs a second time here, after onStart. It reads the same bundle that
        // onCreate already checked, so the flag keeps its value.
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
            // The handler writes into the same bundle after the marker. That bundle later returns
            // to onCreate and onRestoreInstanceState, so a page must not reuse the "consts0" key.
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

    /**
     * Pages that wait for another app (WeChat) learn from the focus that the user came back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // instanceof is false for a null handler, so no separate null check is needed.
        // onCallbackResult is called on both gaining and losing focus, with hasFocus telling them
        // apart.
        if (mHandler instanceof WindowLoginUi) {
            ((WindowLoginUi) mHandler).onCallbackResult(hasFocus);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mHandler != null) {
            // Like the other forwards, the handler's onStop runs after the activity's own onStop.
            mHandler.onStop();
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // A null bundle leaves the previous value in place. This matters because the method is
        // called from both onCreate and onRestoreInstanceState.
        if(savedInstanceState != null) {
            // If the key is absent, the flag becomes false.
            mRestoredFromSavedState = savedInstanceState.getBoolean("consts0");
        }
    }

    /**
     * The page chosen by createHandler. It stays null when onCreate finishes early, and every
     * lifecycle forward depends on that.
     */
    private ActivityLifecycleHandler mHandler;
    /**
     * This is false until a saved bundle carries the true marker, which happens only when the
     * system recreates the activity after onSaveInstanceState.
     */
    private boolean mRestoredFromSavedState = false;
}
