package com.netease.hyxd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.game.MessiahNativeActivity;
import com.netease.hyxd.standin.MpayServer;
import com.netease.messiah.Channel;
import com.netease.messiah.Engine;
import com.netease.messiah.SplashDialog;
import com.netease.mpay.oversea.ui.ScreenTest;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README "Start"): launches the app the way Android does, then plays the engine's first calls,
 * prints what ran and what the screen shows, and writes the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The mpay server stand-in on loopback first; the UniSDK setting DOMAIN points the account SDK at it.
        MpayServer server = MpayServer.start(0);
        server.addGame("hyxd", MpayServer.CHANNELS);
        System.setProperty("ntunisdk.DOMAIN", server.host());
        System.out.println("== mpay server stand-in: " + server.host());
        try {
            startApp();
        } finally {
            // Cleared in finally, so that later tests in the same JVM are not pointed at a stopped
            // server.
            System.clearProperty("ntunisdk.DOMAIN");
            server.stop();
        }
    }

    private void startApp() throws Exception {
        System.out.println("== application: " + RuntimeEnvironment.getApplication().getClass().getName());
        MessiahNativeActivity activity = Robolectric.buildActivity(MessiahNativeActivity.class).setup().get();
        System.out.println("== activity started; UniSDK main channel: " + SdkMgr.getInst().getChannel());
        print("start");

        // The engine's first calls: the splash with the patcher's hint, then a login through Channel.
        Engine.calls.clear();
        SplashDialog.showSplash(activity, R.drawable.splash, false);
        engineCall("showPatcherHint", "Checking for updates", "0%");
        Channel.login();
        // Runs what the login posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        print("splash and login");

        // The account SDK asks for storage first: the player allows it.
        Activity page = ScreenTest.next(activity);
        tapOk();
        // The permission screen started by the page carries the requested names in
        // EXTRA_REQUEST_PERMISSIONS_NAMES.
        String[] storage = shadowOf(page).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        System.out.println("== the system asks for " + Arrays.toString(storage) + "; the player allows it");
        // Granted before the result is delivered, so a check made on the result finds them
        // granted.
        shadowOf(activity.getApplication()).grantPermissions(storage);
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, storage,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The notice of a test server (DOMAIN is not the SDK's own host): the player confirms, the game config
        // loads from the server and the login home opens.
        tapOk();
        Activity home = ScreenTest.next(activity);
        System.out.println("== the account SDK's login home opens (" + home.getClass().getSimpleName() + ")");
        View screen = home.getWindow().getDecorView();
        System.out.println("== the screen shows:");
        describe(screen, "  ");
        // Drawing gives real pixels only because of the native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path from the working directory. FileOutputStream fails if target/ does not
        // exist.
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    /** The player taps OK in the account SDK's dialog on top. */
    private static void tapOk() {
        // Runs main-looper tasks due within 3 seconds, so a dialog posted with a delay is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The latest dialog is taken to be the account SDK's; another dialog on top would break
        // the lookup below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== the account SDK asks: \""
                + ((TextView) dialog.findViewById(com.netease.mpay.oversea.R.id.netease_mpay_oversea__alert_message)).getText()
                + "\"; the player taps OK");
        dialog.findViewById(com.netease.mpay.oversea.R.id.netease_mpay_oversea__positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MessiahNativeActivity's engine entry points are package-private statics, as JNI finds them. */
    private static void engineCall(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Every entry point called this way takes only String parameters.
        java.util.Arrays.fill(types, String.class);
        Method m = MessiahNativeActivity.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(null, (Object[]) args);
    }

    private static void print(String step) {
        System.out.println("== engine callbacks (" + step + "):");
        for (String call : Engine.calls) {
            System.out.println("  " + call);
        }
    }

    private static void describe(View view, String indent) {
        // Invisible and gone views are left out, children and all.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
