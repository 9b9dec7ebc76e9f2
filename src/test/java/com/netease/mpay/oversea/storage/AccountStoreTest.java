/*
 * Checks that AccountStore persists a login, device info, current host, bind flags and sync items
 * across a fresh store, what logout keeps, and that values are stored encrypted with an
 * external-storage backup. Each test builds an AccountStore for a game id and writes through its
 * sub-stores. It then calls AccountStore.reset() and builds another store for the same id to read
 * back, so the reads cannot come from the first instance.
 */
package com.netease.mpay.oversea.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.model.AccountInfo3;
import com.netease.mpay.oversea.storage.model.HostEntry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {
    private Application app;

    @Before
    public void setUp() {
        // External storage is granted and mounted so the backup on external storage can be written
        // and read; reset runs here just as it does before every re-read.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountStore.reset();
    }

    private static LoginInfo login(String userId, LoginType type) {
        // Every field derives from the user id, e.g. u1 gives token-u1 and acc-u1. The bound ids
        // map type 4 to ["fb-1"], which the test reads back with LoginInfo.create(4, ...).
        return new LoginInfo.AccountInfoBuilder(userId, "token-" + userId, "lt-" + userId, "acc-" + userId, type,
                "{\"4\":[\"fb-1\"]}", new ArrayList<>(Arrays.asList(type))).build();
    }

    @Test
    public void storedAccountSurvivesANewStoreAndLogoutRemovesIt() {
        AccountStore store = new AccountStore(app, "g1");
        store.loginInfoStore().save(login("u1", LoginType.FACEBOOK));
        AccountDetail device = new AccountDetail();
        device.id = "dev-1";
        store.accountDetailStore().saveDeviceInfo(device);
        HostEntry host = new HostEntry();
        host.name = "";
        host.host = "http://127.0.0.1:1";
        store.host().putHost(host);
        AccountInfo3 flags = store.account().load();
        flags.setBound("u1", true);
        store.account().save(flags);
        HashMap<String, String> receipt = new HashMap<>();
        receipt.put("order", "o1");
        // The same receipt is accepted once and refused the second time, so sync items do not
        // duplicate.
        assertTrue(store.getSyncItemStore().add(receipt));
        assertFalse(store.getSyncItemStore().add(receipt));

        AccountStore.reset();
        AccountStore again = new AccountStore(app, "g1");
        LoginInfo info = again.loginInfoStore().getLoginInfo();
        assertEquals("token-u1", info.token);
        assertEquals(LoginType.FACEBOOK, info.loginType);
        assertEquals("[\"fb-1\"]", LoginInfo.create(4, info.boundAccountIds));
        assertEquals("dev-1", again.accountDetailStore().getDeviceInfo().id);
        assertEquals("http://127.0.0.1:1", again.host().getCurrentHost().host);
        assertTrue(again.account().load().isBound("u1"));
        assertEquals("o1", again.getSyncItemStore().getAll().get(0).values.get("order"));

        again.loginInfoStore().logout();
        AccountStore.reset();
        assertNull(new AccountStore(app, "g1").loginInfoStore().getLoginInfo());
        // The last user id is kept after a logout.
        assertEquals("u1", new AccountStore(app, "g1").loginInfoStore().getUserId());
    }

    @Test
    public void guestLogoutKeepsTheGuestButClearsItsLogin() {
        AccountStore store = new AccountStore(app, "g2");
        // For a guest, logout leaves a LoginInfo that is expired with no token, while the account
        // name acc-guest-1 is still returned.
        store.loginInfoStore().save(login("guest-1", LoginType.GUEST));
        store.loginInfoStore().logout();
        AccountStore.reset();
        LoginInfo info = new AccountStore(app, "g2").loginInfoStore().getLoginInfo();
        assertTrue(info.isExpired());
        assertNull(info.token);
        assertEquals("acc-guest-1", new AccountStore(app, "g2").loginInfoStore().getAccountName());
    }

    @Test
    public void storedValuesAreEncryptedAndTheExternalBackupRestoresTheDeviceId() {
        AccountStore store = new AccountStore(app, "g3");
        store.loginInfoStore().save(login("u3", LoginType.GOOGLE));
        AccountDetail device = new AccountDetail();
        device.id = "dev-3";
        store.accountDetailStore().saveDeviceInfo(device);
        // The preference file name is the string resource prefix followed by the encoded digest of
        // the game id, so the test opens the same file the store writes.
        String prefs = app.getString(R.string.netease_mpay_oversea__login_shared_preference_file_key_prefix)
                + ByteCodec.encodeToString(ByteCodec.digest("g3".getBytes()));
        // Dumping every stored entry as text and finding neither token-u3 nor dev-3 shows those
        // values are not kept in plain text.
        String stored = app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("token-u3"));
        assertFalse(stored.contains("dev-3"));

        // A new install: the preferences are gone, the files on external storage stay.
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        AccountStore.reset();
        AccountStore again = new AccountStore(app, "g3");
        assertEquals("dev-3", again.accountDetailStore().getDeviceInfo().id);
        LoginInfo restored = again.loginInfoStore().getLoginInfo();
        assertEquals("u3", restored.userId);
        // From the backup the user id and device id come back, but the token does not.
        assertNull(restored.token);
    }
}
