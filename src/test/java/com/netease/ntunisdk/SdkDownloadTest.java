package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UniSdkStartTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void initCreatesTheConfiguredPluginsAndOnlyTheMainCodeReachesTheGame() {
        SdkMgr.init(activity, "{\"plugins\":[\"SdkCatchScreenshot\",\"Sdkgmbridge\",\"SdkDownload\"],"
                + "\"JF_GAMEID\":\"g1\"}");
        SdkBase main = SdkMgr.getInst();
        assertEquals("catch_screenshot", main.getChannel());
        assertEquals(new HashSet<String>(Arrays.asList("gmbridge", "download")), main.sdkInstMap.keySet());
        assertEquals("g1", main.sdkInstMap.get("download").getPropStr("JF_GAMEID"));

        List<Integer> codes = new ArrayList<Integer>();
        main.ntInit(codes::add);
        assertEquals(Arrays.asList(0), codes);
        for (SdkBase plugin : main.sdkInstMap.values()) {
            assertTrue(plugin.getChannel(), plugin.hasInitAlready());
        }
    }

    @Test
    public void downloadChannelCopiesTheToolFilesAtInitAndListsThemOnTestOrbitV3() {
        SdkMgr.init(activity, "{\"plugins\":[\"SdkCatchScreenshot\",\"SdkDownload\"]}");
        SdkMgr.getInst().ntInit(null);
        assertTrue(new File(activity.getFilesDir(), "fileread/readme.txt").exists());

        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"download\",\"methodId\":\"testOrbitV3\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.contains("readme.txt"));
    }
}
