/*
 * Drives the login flows end to end under Robolectric. Each test starts a game against a test
 * server that offers some channels and calls the API as the game would. It then follows each
 * started page with next(), taps views and dialog buttons, and idles the main looper until the
 * login callback writes into results. Checks read the callback text, the user it received, the
 * server's login records and the device's account store. Between phases, later() lets guarded
 * calls and taps count again, and results is emptied so each phase sees only its own callback
 * text.
 */
package com.netease.mpay.oversea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.RefreshCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The login screens as the game and its player use them: the game calls MpayOverseaApi, the test
 * taps what the player taps, and checks what reaches the game's callback and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest extends ScreenTest {

    /**
     * Reads the label of one channel item, whether it sits in the home's row or was built by the
     * more-dialog's adapter. Both use the same text view id, so an item without that view makes
     * the cast chain throw.
     */
    private static String text(View item) {
        return ((TextView) item.findViewById(R.id.netease_mpay_oversea__switch_channel_text)).getText().toString();
    }

    @Test
    public void theLoginHomeOffersTheChannelsTheLastOneAndMore() throws Exception {
        start("g-home", "guest", "facebook", "nintendo");
        api.login(callback);
        Activity home = loginPage();
        ViewGroup items = home.findViewById(R.id.netease_mpay_oversea__channel_login_items);
        // Three channels are offered, but the row holds the first two plus More. With no earlier
        // login, the last-channel button stays invisible.
        assertEquals(3, items.getChildCount());
        assertEquals("Guest Facebook More", text(items.getChildAt(0)) + " " + text(items.getChildAt(1)) + " " + text(items.getChildAt(2)));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.netease_mpay_oversea__channel_login_last).getVisibility());

        tap(items.getChildAt(2));
        // The More dialog's grid lists all three offered channels, including the one left out of
        // the row at position 2. Tapping position 0 logs in through the first channel.
        GridView more = (GridView) inDialog(R.id.netease_mpay_oversea__channel_login_more_items);
        assertEquals(3, more.getAdapter().getCount());
        assertEquals("Nintendo", text(more.getAdapter().getView(2, null, more)));
        tap(more.getAdapter().getView(0, null, more));
        assertEquals(12, next(home).getIntent().getIntExtra("launch_type", 0));
        waitForResult();
        assertEquals("success;", results.toString());
        assertEquals(1, user.loginType);
        // The home finishes after success, so the next login must start a fresh home from the
        // game, as next(game) does below.
        assertTrue(home.isFinishing());
        String guest = user.uid;

        // After a logout the home offers the channel used last, and back closes it.
        api.logout();
        // later() runs what the logout posted and lets the guarded login call count again.
        // Clearing results keeps the next checks to the new login's callback.
        later();
        results.setLength(0);
        api.login(callback);
        home = next(game);
        View last = home.findViewById(R.id.netease_mpay_oversea__channel_login_last);
        assertEquals(View.VISIBLE, last.getVisibility());
        assertEquals("Last login", ((TextView) home.findViewById(R.id.netease_mpay_oversea__channel_login_last_text)).getText().toString());
        // The last-channel button reuses the stored channel, so the same guest uid comes back.
        tap(last);
        next(home);
        waitForResult();
        assertEquals(guest, user.uid);
        // With a skin to wait for, the home opens in its stub once the skin has loaded (here: failed to).
        api.logout();
        later();
        results.setLength(0);
        api.setSkinPath("missing-skin.apk");
        api.login(callback);
        // With a skin path set, the game starts one page and that page starts the stub, hence the
        // nested next. The wait polls until the stub has built its three channel items.
        Activity stub = next(next(game));
        waitFor(() -> stub.findViewById(R.id.netease_mpay_oversea__channel_login_items) != null
                && ((ViewGroup) stub.findViewById(R.id.netease_mpay_oversea__channel_login_items)).getChildCount() == 3);
        stub.onBackPressed();
        // Backing out of the stub ends through onDialogFinish with a null user rather than
        // onFailure, so results reads only finish;.
        assertEquals("finish;", results.toString());
        assertNull(user);
        assertTrue(stub.isFinishing());
    }

    @Test
    public void theStoredTokenLogsInAgainAndTheLoginIsRefreshedSilently() throws Exception {
        start("g-auto");
        // auto[0] records the answer before any login and auto[1] the answer after the guest
        // login, so the expected pair is false then true.
        boolean[] auto = new boolean[2];
        api.shouldAutoLogin(pending -> auto[0] = pending);
        api.channelLogin(1, callback);
        loginPage();
        waitForResult();
        String guest = user.uid;
        String firstToken = user.token;
        api.shouldAutoLogin(pending -> auto[1] = pending);
        assertEquals("[false, true]", Arrays.toString(auto));

        later();
        results.setLength(0);
        api.autoLogin(callback);
        Activity home = next(game);
        // The auto-login home finishes at once and hands on to a page whose launch type, 24,
        // differs from the 12 that a channel tap gives.
        assertTrue(home.isFinishing());
        assertEquals(24, next(home).getIntent().getIntExtra("launch_type", 0));
        waitForResult();
        assertEquals("success;", results.toString());
        assertEquals(guest, user.uid);
        // A new token shows that the silent refresh ran after the callback. The wait below is
        // needed because that refresh may reach the server after success is reported.
        assertNotEquals(firstToken, user.token);
        waitFor(() -> server.logins().size() == 3);
        assertEquals(Arrays.asList("guest login_bind " + guest, "token auto_login " + guest, "guest refresh " + guest), server.logins());

        // The game's own refresh logs in again with the stored token.
        later();
        results.setLength(0);
        // The refresh callback writes into the same results buffer, so waitForResult returns on
        // whichever of its three texts arrives.
        api.refresh(new RefreshCallback() {
            @Override
            public void onSuccess(User u) {
                results.append("refreshed ").append(u.uid).append(';');
            }

            @Override
            public void onFailure() {
                results.append("refresh failed;");
            }

            @Override
            public void onLogout() {
                results.append("refresh logout;");
            }
        });
        waitForResult();
        assertEquals("refreshed " + guest + ";", results.toString());
        // The game's refresh adds a fourth server record, a token refresh for the same uid.
        assertEquals("token refresh " + guest, server.logins().get(3));
    }

    @Test
    public void aTokenTheServerRefusesSendsTheAutoLoginBackToTheGuestPage() throws Exception {
        start("g-stale");
        api.channelLogin(1, callback);
        loginPage();
        waitForResult();
        String guest = user.uid;
        // Overwriting the saved token with a value the server does not know makes the later auto
        // login fail its token check.
        LoginInfo stored = new AccountStore(game, gameId).loginInfoStore().getLoginInfo();
        stored.token = "stale";
        new AccountStore(game, gameId).loginInfoStore().save(stored);

        later();
        results.setLength(0);
        api.autoLogin(callback);
        // Two pages start before the token page, which then falls back to the guest login page.
        // The server records a guest auto_login rather than a token one, and the same uid returns.
        Activity tokenPage = next(next(game));
        assertEquals(12, next(tokenPage).getIntent().getIntExtra("launch_type", 0));
        waitForResult();
        assertEquals("success;", results.toString());
        assertEquals(guest, user.uid);
        assertEquals("guest auto_login " + guest, server.logins().get(1));
    }

    @Test
    public void aGuestGetsItsMigrateCodeOrConfirmsBeforeAnotherChannelLogsIn() throws Exception {
        start("g-safety", "guest", "facebook");
        // Mounted external storage lets the migrate code image be written into the camera album
        // checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        api.channelLogin(1, callback);
        loginPage();
        waitForResult();
        String guest = user.uid;

        later();
        results.setLength(0);
        // Asking for another channel (4) while a guest with a token is logged in first opens a
        // password dialog.
        api.channelLogin(4, callback);
        waitFor(() -> inDialog(R.id.netease_mpay_oversea__clear_pwd) != null);
        EditText password = (EditText) inDialog(R.id.netease_mpay_oversea__alert_input);
        View ok = inDialog(R.id.netease_mpay_oversea__positive_button);
        password.setText("abc");
        // The input abc leaves OK disabled while secret1 enables it.
        assertFalse(ok.isEnabled());
        password.setText("secret1");
        tap(ok);
        waitFor(() -> inDialog(R.id.netease_mpay_oversea__guest_inherit_code) != null);
        String code = ((TextView) inDialog(R.id.netease_mpay_oversea__guest_inherit_code)).getText().toString();
        assertEquals(server.migrateCode(guest), code);
        tap(inDialog(R.id.netease_mpay_oversea__guest_inherit_copy));
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The image is saved off the main thread, so the wait polls until DCIM/Camera holds
        // exactly one file whose name starts with the guest uid and an underscore.
        waitFor(() -> album.list() != null && album.list().length == 1 && album.list()[0].startsWith(guest + "_"));
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        // Confirming the code dialog starts the channel's page from the game with launch type 10.
        assertEquals(10, shadowOf(game).getNextStartedActivity().getIntExtra("launch_type", 0));

        // A logged-out guest has no token to check: the player must type the confirm word, or cancel.
        api.logout();
        later();
        api.channelLogin(4, callback);
        EditText confirm = (EditText) inDialog(R.id.netease_mpay_oversea__alert_input);
        confirm.setText("no");
        // The word no keeps OK disabled, and ok enables it.
        assertFalse(inDialog(R.id.netease_mpay_oversea__positive_button).isEnabled());
        confirm.setText("ok");
        assertTrue(inDialog(R.id.netease_mpay_oversea__positive_button).isEnabled());
        tap(inDialog(R.id.netease_mpay_oversea__negative_button));
        // Cancel ends the login with failure 1002 and starts no page at all.
        assertEquals("failure 1002 Login cancelled.;", results.toString());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** The permission page that the game's call opened, asking the system after the player's OK. */
    private Activity permissionAsked() throws Exception {
        // The game's call has started the permission page. OK in its dialog makes the page ask the
        // system, which the shadow records with request code 101.
        Activity page = next(game);
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        assertEquals(101, shadowOf(page).getLastRequestedPermission().requestCode);
        return page;
    }

    @Test
    public void theStoragePageAsksAndTheGameGoesOnGrantedOrRefused() throws Exception {
        start("g-storage");
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // With storage denied, shouldAutoLogin opens the permission page before it answers.
        shadowOf(game.getApplication()).denyPermissions(storage);
        api.shouldAutoLogin(pending -> results.append("auto ").append(pending).append(';'));
        Activity page = permissionAsked();
        // The permission is granted before the system's answer is replayed, so the page finds it
        // held. The auto-login answer then arrives as false, with no toast.
        shadowOf(game.getApplication()).grantPermissions(storage);
        page.onRequestPermissionsResult(101, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("auto false;", results.toString());
        assertTrue(page.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        shadowOf(game.getApplication()).denyPermissions(storage);
        later();
        api.shouldAutoLogin(pending -> results.append("auto ").append(pending).append(';'));
        page = permissionAsked();
        // A refused answer still lets the game go on with false, shows the rationale string as a
        // toast and finishes the page.
        page.onRequestPermissionsResult(101, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("auto false;auto false;", results.toString());
        assertEquals(game.getString(R.string.netease_mpay_oversea__permission_rationale), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void guestLoginMakesAGuestOnceAndANewOneWhenAsked() throws Exception {
        start("g-guest");
        api.channelLogin(1, callback);
        loginPage();
        waitForResult();
        assertEquals("success;", results.toString());
        assertEquals(1, user.loginType);
        // A fresh guest is bound to the guest type only, and the server holds a single login_bind
        // record.
        assertEquals("[1]", Arrays.toString(user.boundTypes));
        LoginInfo stored = new AccountStore(game, gameId).loginInfoStore().getLoginInfo();
        assertEquals(user.uid, stored.userId);
        assertEquals(Arrays.asList("guest login_bind " + user.uid), server.logins());

        // The same device logs in as the same guest; a new guest is asked for with create_new_guest.
        String first = user.uid;
        results.setLength(0);
        later();
        api.channelLogin(1, callback);
        // The repeated guest login is followed with next(game), without the notice tap that
        // loginPage makes, and it returns the same uid.
        next(game);
        waitForResult();
        assertEquals(first, user.uid);
        results.setLength(0);
        // Launching GuestLogin directly with true asks for a new guest, and the stored login info
        // then follows the new uid.
        GuestLogin.launch(game, true, new TransmissionData.LoginData(gameId, LoginScene.LOGIN, callback));
        next(game);
        waitForResult();
        assertEquals("success;", results.toString());
        assertNotEquals(first, user.uid);
        assertEquals(user.uid, new AccountStore(game, gameId).loginInfoStore().getLoginInfo().userId);
    }
}
