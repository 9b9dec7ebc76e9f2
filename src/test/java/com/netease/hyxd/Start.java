package com.netease.hyxd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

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
        server.addGame("hyxd");
        System.setProperty("ntunisdk.DOMAIN", server.host());
        System.out.println("== mpay server stand-in: " + server.host());
        try {
            start(server);
        } finally {
            System.clearProperty("ntunisdk.DOMAIN");
            server.stop();
        }
    }

    private void start(MpayServer server) throws Exception {
        System.out.println("== application: " + RuntimeEnvironment.getApplication().getClass().getName());
        MessiahNativeActivity activity = Robolectric.buildActivity(MessiahNativeActivity.class).setup().get();
        System.out.println("== activity started; UniSDK main channel: " + SdkMgr.getInst().getChannel());
        print("start");

        // The engine's first calls: the splash with the patcher's hint, then a login through Channel.
        Engine.calls.clear();
        SplashDialog.showSplash(activity, R.drawable.splash, false);
        engineCall("showPatcherHint", "Checking for updates", "0%");
        Channel.login();
        shadowOf(Looper.getMainLooper()).idle();
        print("splash and login");

        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        System.out.println("== the screen shows:");
        describe(screen, "  ");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    /** MessiahNativeActivity's engine entry points are package-private statics, as JNI finds them. */
    private static void engineCall(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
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
