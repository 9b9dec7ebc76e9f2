/*
 * Drives MessiahNativeActivity's static entry points the way the engine calls them, and checks
 * both the values they return and the calls they make back into the engine, as recorded in
 * Engine.calls. The @Before method clears the recorded calls, sets back the static flags and the
 * stored orientation, registers a light sensor, and only then creates and resumes the activity. It
 * runs in a landscape 640x360 mdpi configuration, which the geometry assertions depend on. The
 * tests cover screen geometry and orientation, the light sensor, device facts, file directories
 * and unzipping, permissions, patcher dialogs and vibration.
 */
package com.netease.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.netease.hyxd.R;
import com.netease.messiah.Engine;
import com.netease.messiah.Platform;
import com.netease.messiah.SplashDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** The engine's calls into MessiahNativeActivity (its package-private statics, as JNI finds them). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class EngineCallsTest {
    /**
     * Kept so that a test can drive the lifecycle further, as the light sensor test does with
     * pause.
     */
    private ActivityController<MessiahNativeActivity> controller;
    private MessiahNativeActivity activity;
    private Sensor light;

    @Before
    public void start() throws Exception {
        // Engine.calls is static and survives from test to test; clearing it leaves each test with
        // only the calls made by its own activity.
        Engine.calls.clear();
        // Each start of the game is a new process: its statics begin unset.
        for (String guard : new String[] {"appFileDirectoryGuard", "deviceInfoGuard", "obbInit"}) {
            Field f = MessiahNativeActivity.class.getDeclaredField(guard);
            f.setAccessible(true);
            f.set(null, false);
        }
        // A known starting value, so the orientation assertions do not depend on what an earlier
        // test left in this static.
        Field orientation = MessiahNativeActivity.class.getDeclaredField("mOrientation");
        orientation.setAccessible(true);
        orientation.set(null, 4);
        controller = Robolectric.buildActivity(MessiahNativeActivity.class);
        // The sensor is added to the SensorManager before setup, so that it is already there when
        // the activity registers its listeners on start.
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        activity = controller.setup().get();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Writes a zip with a single entry named entry that holds text in UTF-8.
     */
    private static void zip(File file, String entry, String text) throws Exception {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry(entry));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void screenGeometryAndOrientation() throws Exception {
        // Width and height come from the w640dp-h360dp qualifiers at mdpi, where one dp is one
        // pixel and the density is 160 dpi.
        assertTrue(Engine.calls.contains("MessiahNativeActivity.NativeOnGlobalLayoutChanged(640,360)"));
        assertEquals(640, MessiahNativeActivity.getRootViewWidth());
        assertEquals(360, MessiahNativeActivity.getRootViewHeight());
        assertEquals(160, MessiahNativeActivity.getDensityDpi());
        assertEquals(3, MessiahNativeActivity.getScreenOrientation());

        Field f = MessiahNativeActivity.class.getDeclaredField("mOrientationListener");
        f.setAccessible(true);
        OrientationEventListener sensor = (OrientationEventListener) f.get(null);
        // Only two calls are recorded in all. 270 and then 280 give a single
        // SetScreenOrientation(4), -1 adds none, and 90 gives SetScreenOrientation(3).
        sensor.onOrientationChanged(270);
        sensor.onOrientationChanged(280);
        sensor.onOrientationChanged(-1);
        assertEquals(4, MessiahNativeActivity.getScreenOrientation());
        sensor.onOrientationChanged(90);
        assertEquals(java.util.Arrays.asList("Platform.SetScreenOrientation(4)", "Platform.SetScreenOrientation(3)"),
                Engine.calls("Platform.SetScreenOrientation"));
    }

    @Test
    public void lightSensorFeedsThePlatformWhileResumed() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).hasListener(activity, light));
        // The value is passed on while the activity is resumed; after pause the listener is gone,
        // so nothing reaches Platform any more.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {42f}).build());
        assertEquals(42f, Platform.getIlluminance(), 0f);
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(activity, light));
    }

    @Test
    public void deviceFacts() throws Exception {
        assertEquals(Build.MODEL, MessiahNativeActivity.getDeviceInfo("model"));
        // An unknown key gives an empty string, not null.
        assertEquals("", MessiahNativeActivity.getDeviceInfo("no such key"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 << 20 is 536870912 bytes, or 512 MiB, and getAvailableMemory reports the same
        // number.
        memory.availMem = 512L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(512 << 20, MessiahNativeActivity.getAvailableMemory());
        assertTrue(MessiahNativeActivity.getAvailableSize() >= 0);
        assertEquals("", MessiahNativeActivity.getSignature());
        // The engine asks for the advertising id from its own thread: one id, the same at each call.
        java.util.concurrent.ExecutorService engineThread = java.util.concurrent.Executors.newSingleThreadExecutor();
        // Both calls run on the same worker thread, and the second must return the same non-empty
        // id as the first.
        String advertisingId = engineThread.submit(MessiahNativeActivity::getAdvertisingId).get();
        assertFalse(advertisingId.isEmpty());
        assertEquals(advertisingId, engineThread.submit(MessiahNativeActivity::getAdvertisingId).get());
        engineThread.shutdown();
        assertFalse(MessiahNativeActivity.isGameInMultiWindowMode());
        assertFalse(MessiahNativeActivity.isChromeBook());
        // The ChromeBook check depends only on this system feature: false before it is set, true
        // after.
        shadowOf(activity.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        assertTrue(MessiahNativeActivity.isChromeBook());
    }

    @Test
    public void appFileDirectoryAndAssetUnzip() throws Exception {
        String dir = MessiahNativeActivity.getAppFileDirectory();
        // The chosen directory is also written as plain text to messiah_app_file_directory in the
        // app's files dir, and LocalData/capture_img is created under it.
        assertEquals(dir, new String(Files.readAllBytes(new File(activity.getFilesDir(), "messiah_app_file_directory").toPath())));
        assertTrue(new File(dir, "LocalData/capture_img").isDirectory());

        MessiahNativeActivity.unzipItem("fileread");
        File copied = new File(dir, "fileread/readme.txt");
        assertTrue(copied.length() > 0);

        // The package's own zip holds the same asset; the batch unzip takes it from there.
        copied.delete();
        // The copy is deleted first, so the check after unzipBatch shows that the batch itself
        // wrote the file again.
        MessiahNativeActivity.unzipBatch(new java.util.ArrayList<String>(java.util.Arrays.asList("fileread")));
        assertTrue(copied.length() > 0);
    }

    @Test
    public void patchAndObbFilesReachTheLocalPatchFolder() throws Exception {
        // Marks external storage as mounted, so the obb path below resolves under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MessiahNativeActivity.unzipPackageFile("p1.pak");
        String obb = "Android/obb/com.netease.hyxd/main.3.com.netease.hyxd.obb";
        zip(new File(Environment.getExternalStorageDirectory(), obb), "TotalPackage/p2.pak", "patch two");
        // p2.pak is asked for with false and then true, and p3.pak is not in the obb at all.
        MessiahNativeActivity.unzipObbFile("p2.pak", false);
        MessiahNativeActivity.unzipObbFile("p2.pak", true);
        MessiahNativeActivity.unzipObbFile("p3.pak", false);
        MessiahNativeActivity.finishUnzip();

        // The recorded order differs from the call order for p2.pak: the true call's callback
        // comes before the false one's. p3.pak is still reported, with false.
        assertEquals(java.util.Arrays.asList("Platform.OnFileUnzipped(p1.pak,false)", "Platform.OnFileUnzipped(p2.pak,true)",
                "Platform.OnFileUnzipped(p2.pak,false)", "Platform.OnFileUnzipped(p3.pak,false)"),
                Engine.calls("Platform.OnFileUnzipped"));
        File patch = new File(MessiahNativeActivity.getAppFileDirectory(), "LocalData/Patch/p2.pak");
        assertEquals("patch two", new String(Files.readAllBytes(patch.toPath()), "UTF-8"));
    }

    @Test
    public void permissionsAreAskedAndAnswered() {
        assertFalse(MessiahNativeActivity.queryPermission("CAMERA"));
        MessiahNativeActivity.requestPermission("CAMERA");
        // A request with the short name CAMERA reaches the system as request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(MessiahNativeActivity.queryPermission("CAMERA"));
        MessiahNativeActivity.requestPermission("CAMERA");
        // The denied answer is passed on as -1, the value of PERMISSION_DENIED. The second
        // request, made after the grant, reports 0 (PERMISSION_GRANTED).
        assertEquals(java.util.Arrays.asList("Platform.OnRequestPermissionsResult(CAMERA,-1)",
                "Platform.OnRequestPermissionsResult(CAMERA,0)"),
                Engine.calls("Platform.OnRequestPermissionsResult"));
    }

    @Test
    public void patcherSplashHintsRepairAndAlerts() {
        SplashDialog.showSplash(activity, R.drawable.splash, false);
        Dialog splash = ShadowDialog.getLatestDialog();
        MessiahNativeActivity.showPatcherHint("Downloading", "50%");
        MessiahNativeActivity.showPatcherRepair("Repair");
        // The hint and progress texts are shown in views of the splash dialog that was opened
        // first.
        assertEquals("Downloading", ((TextView) splash.findViewById(R.id.patchtip)).getText().toString());
        assertEquals("50%", ((TextView) splash.findViewById(R.id.patchprogress)).getText().toString());
        TextView repair = splash.findViewById(R.id.patchrepair);
        assertEquals("Repair", repair.getText().toString());
        repair.performClick();

        MessiahNativeActivity.showPatcherAlert("Download the update?", "Update");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(alert).getTitle().toString());
        // The main looper is idled so that work posted by the click runs before the next alert is
        // shown.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessiahNativeActivity.setPatcherAlertStyle(1);
        MessiahNativeActivity.showPatcherAlert("The update is required", "Update");
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        // Style 1 makes the alert non-cancelable and hides its negative button; style 0 is set
        // again before closing.
        assertFalse(shadowOf(required).isCancelable());
        assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        MessiahNativeActivity.setPatcherAlertStyle(0);
        MessiahNativeActivity.closePatcherAlert();
        assertFalse(required.isShowing());
        // Only the repair click and the positive button are reported; closing the required alert
        // adds no call.
        assertEquals(java.util.Arrays.asList("Platform.OnPatcherRepair()", "Platform.OnPatcherAlert(1)"),
                Engine.calls("Platform.OnPatcher"));

        SplashDialog.removeSplash();
        assertFalse(splash.isShowing());
    }

    @Test
    public void vibratePlaysThePattern() {
        // The space-separated durations become the vibration pattern in the same order.
        MessiahNativeActivity.vibrate("0 200 100 200");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {0, 200, 100, 200}, shadowOf(vibrator).getPattern());
    }
}
