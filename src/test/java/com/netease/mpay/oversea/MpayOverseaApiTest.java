/*
 * Checks that constructing MpayOverseaApi pushes the game's config and app key into the shared
 * SdkManager singleton, that updateConfig and the setters change what SdkManager then reports, and
 * that construction throws when the activity has no assets. The assertions read
 * SdkManager.getInstance() and SdkManager.getSettings(), so the state under test is the
 * process-wide singleton, not the api object.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.res.AssetManager;

import com.netease.hyxd.standin.MpayServer;
import com.netease.mpay.oversea.channel.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MpayOverseaApiTest {

    /** A game whose app lacks the web bridge script. */
    public static class NoBridgeActivity extends Activity {
        /**
         * Returning null stands for an app without the bridge script: the constructor then fails
         * with a RuntimeException, as the second test expects.
         */
        @Override
        public AssetManager getAssets() {
            return null;
        }
    }

    @Test
    public void initTakesTheGameConfigAndTheSettersTakeEffect() throws Exception {
        MpayServer server = MpayServer.start(0);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MpayOverseaApi api = new MpayOverseaApi(activity, "app-key", new GameConfig("g-init", "store", server.host(), GameLanguage.JA, false));
            SdkManager sdk = SdkManager.getInstance();
            assertEquals(server.host(), SdkManager.getSettings().host);
            assertEquals("g-init", sdk.getGameId());
            assertEquals("app-key", sdk.getAppKey());
            assertEquals(GameLanguage.JA, sdk.getLanguage());
            assertTrue(sdk.isConfigured());

            MpayServer other = MpayServer.start(0);
            // updateConfig replaces the game id and host on the same singleton without building a
            // new api object.
            api.updateConfig(new GameConfig("g-init2", "store", other.host(), GameLanguage.JA, false));
            assertEquals("g-init2", sdk.getGameId());
            assertEquals(other.host(), SdkManager.getSettings().host);
            other.stop();

            api.setLanguage(GameLanguage.KO);
            assertEquals(GameLanguage.KO, sdk.getLanguage());
            api.enableRequestSdcardPermission(false);
            assertFalse(sdk.isStoragePermissionRequired());
            api.enableDebugMode(true);
            assertTrue(sdk.isSandbox());
            // A skin path is recorded as an extra parameter, which hasExtraParam then reports.
            api.setSkinPath("skins/blue.apk");
            assertTrue(sdk.hasExtraParam());
        } finally {
            server.stop();
        }
    }

    @Test
    public void initFailsWithoutTheBridgeScript() {
        Activity activity = Robolectric.buildActivity(NoBridgeActivity.class).setup().get();
        try {
            new MpayOverseaApi(activity, "app-key", new GameConfig("g-nobridge", "store", "http://127.0.0.1:1", GameLanguage.EN, false));
            fail();
        } catch (RuntimeException e) {
            // The failure is recognised by its exact message, so changing that text breaks this
            // test.
            assertEquals("Project Assests Error", e.getMessage());
        }
    }
}
