package com.netease.mpay.oversea.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.hyxd.standin.MpayServer;
import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {
    private MpayServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = MpayServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void useGame(String gameId, String host) {
        SdkManager.getInstance().applyConfig(activity, new GameConfig(gameId, "test_channel", host, GameLanguage.EN, false));
    }

    /** Runs a LoadingTask to its callback: the config, or the failure's code. */
    private Object load(String gameId) throws InterruptedException {
        // A one-slot array lets the anonymous callback hand out its result: the config on success,
        // the Integer code on failure, and null if no callback ran.
        final Object[] result = new Object[1];
        new LoadingTask(activity, gameId, true, new LoginCallback<GameConfig2>() {
            @Override
            public void onSuccess(GameConfig2 data) {
                result[0] = data;
            }

            @Override
            public void onFailure(int code, LoginError error) {
                result[0] = code;
            }
        }).execute();
        // Polls at most 500 times, 10 ms apart (about five seconds), idling the main looper each
        // time so anything posted to it runs; the loop stops as soon as a result arrives.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void loadingInitsTheDeviceThenLoadsTheGameConfig() throws Exception {
        server.addGame("g-load");
        useGame("g-load", server.host());
        GameConfig2 config = (GameConfig2) load("g-load");
        assertTrue(config.providers.get(LoginType.GUEST).enabled);
        assertEquals(server.host(), config.serverList.domains.get(0));
        // The device init step stored a device id with the dev- prefix in the game's AccountStore.
        assertTrue(new AccountStore(activity, "g-load").accountDetailStore().getDeviceInfo().id.startsWith("dev-"));
    }

    @Test
    public void aServerRefusalAndAnUnreachableHostEndInTheFailure() throws Exception {
        useGame("g-unknown", server.host());
        // A game the server does not know ends in the server's own error code, while an
        // unreachable host yields code 3.
        assertEquals(MpayServer.ERR_UNKNOWN_GAME, load("g-unknown"));
        server.addGame("g-down");
        useGame("g-down", "http://127.0.0.1:1");
        assertEquals(3, load("g-down"));
    }

    @Test
    public void theSpeedTestStoresTheFastestHost() {
        useGame("g-speed", server.host());
        GameConfig2.ServerList list = new GameConfig2.ServerList();
        // The unreachable host is listed first, so the test passes only if the host is chosen by
        // speed rather than by position.
        list.domains.add("http://127.0.0.1:1");
        list.domains.add(server.host());
        list.expire = 60;
        new SpeedTestThread(activity, "g-speed", list).run();
        // The winner is both persisted in the game's AccountStore and applied to the live
        // SdkManager settings.
        assertEquals(server.host(), new AccountStore(activity, "g-speed").host().getCurrentHost().host);
        assertEquals(server.host(), SdkManager.getSettings().host);
    }
}
