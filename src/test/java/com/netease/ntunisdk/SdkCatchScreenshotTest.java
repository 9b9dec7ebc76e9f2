/*
 * Robolectric tests for the SdkCatchScreenshot plugin, which watches the media store and reports
 * screenshots to the game. The nested Media provider, set up under the authority "media", serves a
 * store holding one image. Media.shoot writes a three-byte file, notifies observers of an image
 * URI and advances the main looper by two seconds. Each test registers the watch through
 * ntExtendFunc, answers the storage permission request through handleOnRequestPermissionsResult,
 * and reads the plugin's messages to the game from calls, in order.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkCatchScreenshotTest {
    /** The device's media store, holding one picture. */
    public static class Media extends ContentProvider {
        /**
         * Shared by query, openFile and shoot. shoot must set it before any query or file open,
         * since both read it directly.
         */
        static File shot;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds exactly one row for whatever columns the caller projects. _display_name gets
            // the file name, _data its path, _id the value 1, and every other column 0. For
            // example, (_id, _display_name, width) gives (1, "Screenshot_1.png", 0).
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String col = projection[i];
                row[i] = col.equals("_display_name") ? shot.getName() : col.equals("_data") ? shot.getPath()
                        : col.equals("_id") ? 1 : 0;
            }
            c.addRow(row);
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the current shot read-only for any URI, so reading the row's content returns
            // the three bytes shoot wrote.
            return ParcelFileDescriptor.open(shot, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /** Saves a screenshot and tells the media store's observers, then lets 2 s pass. */
        public static void shoot(Context ctx, String name) throws IOException {
            shot = new File(ctx.getCacheDir(), name);
            FileOutputStream out = new FileOutputStream(shot);
            out.write(new byte[] {1, 2, 3});
            out.close();
            // The notified URI ends in id 1, matching the _id that query returns.
            ctx.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), null);
            // Advancing two seconds lets work delayed on the main looper run before the test
            // inspects calls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        /** A scanned file gets a media store id. */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            // Returns the same image URI whatever the method or arguments, with id 1 again.
            out.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
            return out;
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes have no effect: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<String>();
    private SdkBase uni;

    @Before
    public void startUniSdk() throws IOException {
        // Runs AsyncTask work synchronously on the calling thread, so background tasks finish
        // within the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Installed before the SDK starts, so the provider exists once the plugin queries or
        // observes the media store.
        Robolectric.setupContentProvider(Media.class, "media");
        // ENABLE_UNISDK_PERMISSION_UI is 1 here; with this setting the denial test expects a
        // toast.
        SdkMgr.init(activity, "{\"plugins\":[\"SdkCatchScreenshot\"],\"ENABLE_UNISDK_PERMISSION_UI\":1}");
        uni = SdkMgr.getInst();
        uni.setExtendFuncListener(calls::add, 1);
        uni.ntInit(null);
    }

    @Test
    public void screenshotsAreReportedWhileRegistered() throws Exception {
        // The player grants the storage permission that the register asks for.
        uni.ntExtendFunc("{\"methodId\":\"registerSystemScreenshot\"}");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Grants whichever permissions the plugin actually requested, taken from the last request.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // A grant result of 0 is PERMISSION_GRANTED. The enable true reply is checked only after
        // this result is delivered.
        uni.handleOnRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        assertEquals("{\"methodId\":\"registerSystemScreenshot\",\"enable\":true}", calls.get(0));

        Media.shoot(activity, "Screenshot_1.png");
        JSONObject shot = new JSONObject(calls.get(1));
        assertEquals("systemScreenshot", shot.getString("methodId"));
        // The reported path names a file with the original name and length 3, the bytes shoot
        // wrote.
        File copy = new File(shot.getString("file"));
        assertEquals("Screenshot_1.png", copy.getName());
        assertEquals(3, copy.length());

        uni.ntExtendFunc("{\"methodId\":\"unregisterSystemScreenshot\"}");
        assertEquals("{\"methodId\":\"unregisterSystemScreenshot\",\"enable\":false}", calls.get(2));
        // After unregistering, a new screenshot adds no message, so calls stays at three entries.
        Media.shoot(activity, "Screenshot_2.png");
        assertEquals(3, calls.size());
    }

    @Test
    public void aDeniedPermissionDisablesTheWatchAndTellsTheGame() throws Exception {
        uni.ntExtendFunc("{\"methodId\":\"registerSystemScreenshot\"}");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED.
        uni.handleOnRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        // Idling the main looper lets the denial message and toast posted by the plugin appear.
        shadowOf(Looper.getMainLooper()).idle();

        // A denial produces two messages: first the registration with enable false, then
        // uniSDKPermissionDenied naming READ_EXTERNAL_STORAGE and the catch_screenshot channel,
        // together with a toast showing the deny-more string.
        assertEquals("{\"methodId\":\"registerSystemScreenshot\",\"enable\":false}", calls.get(0));
        JSONObject denied = new JSONObject(calls.get(1));
        assertEquals("uniSDKPermissionDenied", denied.getString("methodId"));
        assertEquals("[\"android.permission.READ_EXTERNAL_STORAGE\"]", denied.getJSONArray("permissions").toString());
        assertEquals("catch_screenshot", denied.getString("channel"));
        assertEquals(activity.getString(com.netease.hyxd.R.string.unisdk_scr_permission_deny_more),
                ShadowToast.getTextOfLatestToast());
    }
}
