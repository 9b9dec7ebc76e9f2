/*
 * Checks two things about the download channel when it is loaded beside the screenshot plug-in:
 * ntInit puts its tool files under the app's files directory, and the testOrbitV3 method shows
 * their names in an alert dialog.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkDownloadTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void downloadChannelCopiesTheToolFilesAtInitAndListsThemOnTestOrbitV3() {
        SdkMgr.init(activity, "{\"plugins\":[\"SdkCatchScreenshot\",\"SdkDownload\"]}");
        SdkMgr.getInst().ntInit(null);
        assertTrue(new File(activity.getFilesDir(), "fileread/readme.txt").exists());

        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"download\",\"methodId\":\"testOrbitV3\"}");
        // The dialog is posted to the main looper, so the looper must be idled before there is a
        // latest alert dialog to read; without this, getLatestAlertDialog would have nothing to
        // return.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.contains("readme.txt"));
    }
}
