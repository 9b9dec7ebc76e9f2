/*
 * Starts MessiahNativeActivity inside the app's NtSdkApplication and checks the first calls into
 * the engine, the creation of each helper singleton and UniSDK's init. It then follows the
 * screenshot feature through Channel. Registering it asks for storage, and the granted answer is
 * passed on. A screenshot taken while the activity is stopped is not forwarded, while one taken
 * after a restart is.
 */
package com.netease.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.netease.messiah.CCChat;
import com.netease.messiah.CCLive;
import com.netease.messiah.Channel;
import com.netease.messiah.Dump;
import com.netease.messiah.Engine;
import com.netease.messiah.Font;
import com.netease.messiah.MessiahEditText;
import com.netease.messiah.MessiahWebView;
import com.netease.messiah.Photo;
import com.netease.messiah.Platform;
import com.netease.messiah.Push;
import com.netease.messiah.Record;
import com.netease.messiah.Social;
import com.netease.messiah.Sound;
import com.netease.messiah.SystemInterface;
import com.netease.ntunisdk.SdkCatchScreenshotTest;
import com.netease.ntunisdk.application.NtSdkApplication;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MessiahNativeActivityTest {
    @Before
    public void clearEngine() {
        Engine.calls.clear();
    }

    @Test
    public void startCreatesEveryHelperStartsUniSdkAndForwardsTheLifecycle() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NtSdkApplication);
        ActivityController<MessiahNativeActivity> controller = Robolectric.buildActivity(MessiahNativeActivity.class).setup();
        MessiahNativeActivity activity = controller.get();

        // NativeRegisterClass is the very first engine call, and NativeRegisterActivity is the
        // second of the NativeRegister calls.
        assertEquals("MessiahNativeActivity.NativeRegisterClass()", Engine.calls.get(0));
        assertEquals("MessiahNativeActivity.NativeRegisterActivity()", Engine.calls(
                "MessiahNativeActivity.NativeRegister").get(1));
        // Exactly one init report, with 0, must reach the engine.
        assertEquals(Arrays.asList("Channel.NativeOnInitDone(0)"), Engine.calls("Channel.NativeOnInit"));
        for (Object helper : new Object[] {Dump.instance, Platform.instance, SystemInterface.instance,
                MessiahWebView.instance, MessiahEditText.instance, CCChat.instance, CCLive.instance, Photo.instance,
                Sound.instance, Font.instance, Social.instance, Push.instance, Record.instance}) {
            assertNotNull(helper);
        }
        assertTrue(SdkMgr.getInst().hasInitAlready());

        // The screenshot plug-in asks for storage; the user's answer and the activity's stop and restart
        // reach it through Channel.
        Robolectric.setupContentProvider(SdkCatchScreenshotTest.Media.class, "media");
        // Async tasks run at once on the calling thread, so their results arrive before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Channel.extendFunc("{\"methodId\":\"registerSystemScreenshot\"}");
        // The request code is read from the activity's last permission request, so the answer
        // below is matched to it.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Channel.NativeOnExtendFuncCall({\"methodId\":\"registerSystemScreenshot\",\"enable\":true})",
                Engine.calls("Channel.NativeOnExtendFuncCall").get(0));

        // While stopped, a new screenshot adds no call, so the count stays at the one registration
        // call.
        controller.pause().stop();
        SdkCatchScreenshotTest.Media.shoot(activity, "Screenshot_a.png");
        assertEquals(1, Engine.calls("Channel.NativeOnExtendFuncCall").size());
        controller.restart().start().resume();
        // The main looper is idled after the restart so that work posted by the lifecycle runs
        // before the next screenshot.
        shadowOf(Looper.getMainLooper()).idle();
        SdkCatchScreenshotTest.Media.shoot(activity, "Screenshot_b.png");
        assertTrue(Engine.calls("Channel.NativeOnExtendFuncCall").get(1).contains("Screenshot_b.png"));
    }
}
