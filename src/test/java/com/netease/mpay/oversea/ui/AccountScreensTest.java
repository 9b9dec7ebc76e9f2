package com.netease.mpay.oversea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.hyxd.standin.LocalAccounts;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.UnBindCallback;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.storage.AccountStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The account screens: the user centre, the bind centre and the account switch, from the game's
 * call to what reaches its callback and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ScreenTest {

    /** The game's bind and unbind callback: failures record their code, 1001-1007 for bind, 3001-3005 for unBind. */
    private final Answers answers = new Answers();

    /**
     * Serves as both the bind and unBind callback: the success callbacks also replace the shared
     * user, so assertBoundTypes can compare it with the SDK's current user, and both logout
     * callbacks append the same token.
     */
    private class Answers implements MpayBindCallback, UnBindCallback {
        @Override
        public void onBindSuccess(User u) {
            user = u;
            results.append("bound;");
        }

        @Override
        public void onSuccess(User u) {
            user = u;
            results.append("unbound;");
        }

        @Override
        public void onFailure(int code, String message) {
            // A failure appears as the word failure, the code and a semicolon, e.g. failure 1003;,
            // so several answers join into one string that the tests compare whole.
            results.append("failure ").append(code).append(';');
        }

        @Override
        public void onUserLogout() {
            results.append("logout;");
        }

        @Override
        public void onLogout() {
            results.append("logout;");
        }
    }

    private static String text(Activity page, int id) {
        // The view must be a TextView; the cast fails otherwise.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theUserCentreShowsTheGuestItsEntriesAndLogsOut() throws Exception {
        start("g-centre");
        User guest = guest();
        api.openUserCenter(callback);
        Activity centre = next(game);
        GridView grid = entries(centre);
        assertEquals("Guest", text(centre, R.id.netease_mpay_oversea__nickname));
        assertEquals("ID: " + guest.uid, text(centre, R.id.netease_mpay_oversea__id));
        assertEquals(View.VISIBLE, centre.findViewById(R.id.netease_mpay_oversea__guest_warnning).getVisibility());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.append(((TextView) entry(grid, i).findViewById(R.id.netease_mpay_oversea__user_center_entry_title)).getText()).append(';');
        }
        // The entry order fixes the indices the tests tap: 0 switch, 1 bind, 2 new game, 3 log
        // out, 4 migrate code.
        assertEquals("Switch account;Bind account;New game;Log out;Migrate code;", titles.toString());

        // The guest's bind entry has a red dot until the bind centre has been opened once.
        View bind = entry(grid, 1);
        assertEquals(View.VISIBLE, bind.findViewById(R.id.netease_mpay_oversea__user_center_red_point).getVisibility());
        tap(bind);
        Activity bindCentre = next(centre);
        // Each page is told apart by its launch_type extra: 9 for the bind centre here, 8 for the
        // switch and 15 for the web page.
        assertEquals(9, bindCentre.getIntent().getIntExtra("launch_type", 0));
        // entry builds a new row from the adapter, so it shows the dot's state after the tap
        // rather than the row drawn before it.
        assertEquals(View.GONE, entry(grid, 1).findViewById(R.id.netease_mpay_oversea__user_center_red_point).getVisibility());
        bindCentre.onBackPressed();
        back(bindCentre, centre);

        // The switch entry opens the account switch, which closes at once when no other channel is offered.
        tap(entry(grid, 0));
        Activity switchPage = next(centre);
        assertEquals(8, switchPage.getIntent().getIntExtra("launch_type", 0));
        back(switchPage, centre);
        // Opening and closing the bind centre and the switch did not call the game's callback.
        assertEquals("", results.toString());

        // The web entry opens its page in the SDK's web page.
        tap(entry(grid, 4));
        Intent web = shadowOf(centre).getNextStartedActivity();
        assertEquals(15, web.getIntExtra("launch_type", 0));
        TransmissionData.WebData page = web.getBundleExtra("data").getParcelable("data");
        // The migrate-code page URL is the server host, the generate path and a query string.
        assertTrue(page.pageUrl.startsWith(server.host() + "/user_center/migrate_code/generate?"));

        tap(entry(grid, 3));
        // Log out asks for confirmation first, and the positive button confirms it.
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        assertEquals("logout;", results.toString());
        assertTrue(centre.isFinishing());
        // Logout leaves the stored login marked cleared and no current user.
        assertTrue(new AccountStore(game, gameId).loginInfoStore().getLoginInfo().cleared);
        assertNull(api.getCurrentUser());
    }

    /** The user centre's entries, once the page has its config and the account's nickname. */
    private static GridView entries(Activity centre) throws InterruptedException {
        // The nickname text stays empty until the page has loaded, so waiting on it means the grid
        // holds its final entries.
        waitFor(() -> text(centre, R.id.netease_mpay_oversea__nickname).length() > 0);
        return centre.findViewById(R.id.netease_mpay_oversea__user_center_entry_list);
    }

    private static View entry(GridView entries, int position) {
        // Passing null as the recycled view makes the adapter build a fresh row on each call.
        return entries.getAdapter().getView(position, null, entries);
    }

    @Test
    public void aNewGameFromTheUserCentreStartsAnotherGuestAfterTheSafetyCheck() throws Exception {
        start("g-new-game");
        User first = guest();
        api.openUserCenter(callback);
        Activity centre = next(game);
        // Entry 2 is New game.
        tap(entry(entries(centre), 2));
        // The guest skips setting a migrate password, then types the confirm word.
        waitFor(() -> inDialog(R.id.netease_mpay_oversea__clear_pwd) != null);
        // The negative button skips setting a migrate password; the confirm word is typed next and
        // the positive button confirms it.
        tap(inDialog(R.id.netease_mpay_oversea__negative_button));
        ((EditText) inDialog(R.id.netease_mpay_oversea__alert_input)).setText("ok");
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        Activity guestPage = next(centre);
        waitFor(guestPage::isFinishing);
        back(guestPage, centre);
        assertEquals("success;", results.toString());
        // A new uid shows the guest differs from the first one, and the server's second recorded
        // login is a guest switch_account for it.
        assertNotEquals(first.uid, user.uid);
        assertEquals("guest switch_account " + user.uid, server.logins().get(1));
        assertTrue(centre.isFinishing());
    }

    /** The row of the bind centre's grid at this position, as the adapter draws it now. */
    private static String row(GridView grid, int position) {
        // Only visible views contribute, each text followed by a semicolon: Facebook;Bind now;
        // means the name and bind text are shown and the username and unbind text hidden. After a
        // bind the row becomes name, username and Unbind.
        View row = grid.getAdapter().getView(position, null, grid);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.netease_mpay_oversea__bind_channel_name, R.id.netease_mpay_oversea__bind_channel_username,
                R.id.netease_mpay_oversea__bind_text, R.id.netease_mpay_oversea__unbind_text}) {
            TextView view = row.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() + ";" : "");
        }
        return shown.toString();
    }

    /** The bound types that the game heard of last, and that the SDK gives it now. */
    private void assertBoundTypes(String types) {
        // Checks both the User the game last received and the one the SDK returns now, so the two
        // must agree.
        assertEquals(types, Arrays.toString(user.boundTypes));
        assertEquals(types, Arrays.toString(api.getCurrentUser().boundTypes));
    }

    @Test
    public void theBindCentreBindsFacebookToTheGuestThenUnbindsIt() throws Exception {
        start("g-bind", "guest", "facebook", "google", "unbind_account");
        User guest = guest();
        api.openBindCenter(callback);
        Activity centre = next(game);
        GridView grid = centre.findViewById(R.id.netease_mpay_oversea__bind_channel_list);
        waitFor(() -> grid.getAdapter() != null);
        // Only Facebook and Google get rows, although the game config also names guest and
        // unbind_account.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Facebook;Bind now;", row(grid, 0));
        assertEquals("Google;Bind now;", row(grid, 1));

        tap(grid.getAdapter().getView(0, null, grid));
        Activity page = next(centre);
        signIn(page);
        waitFor(page::isFinishing);
        back(page, centre);
        String facebook = LocalAccounts.accountId("facebook");
        // The bind is done once the row shows the Facebook account's username and the Unbind
        // action.
        waitFor(() -> row(grid, 0).equals("Facebook;facebook " + facebook + ";Unbind;"));
        assertEquals("facebook bind_user " + guest.uid, server.logins().get(1));
        centre.onBackPressed();
        // Backing out of the bind centre reports finish;, and the guest keeps its uid while its
        // login type becomes 4 and its bound types gain 4.
        assertEquals("finish;", results.toString());
        assertEquals(guest.uid, user.uid);
        assertEquals(4, user.loginType);
        assertBoundTypes("[1, 4]");

        // Unbinding takes the account off the user on the server and the row offers to bind again.
        later();
        results.setLength(0);
        api.openBindCenter(callback);
        Activity again = next(game);
        GridView rows = again.findViewById(R.id.netease_mpay_oversea__bind_channel_list);
        waitFor(() -> rows.getAdapter() != null);
        tap(rows.getAdapter().getView(0, null, rows));
        // Tapping a bound row asks the player to confirm the unbind; confirming returns the row to
        // Bind now.
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        waitFor(() -> row(rows, 0).equals("Facebook;Bind now;"));
        again.onBackPressed();
        assertBoundTypes("[1]");
    }

    @Test
    public void theGameBindsGoogleToTheGuestThenUnbindsIt() throws Exception {
        start("g-api-bind", "guest", "google");
        User guest = guest();
        // The player backs out of Google's screen first.
        api.bind(3, answers);
        Activity page = next(game);
        Activity screen = next(page);
        screen.onBackPressed();
        back(screen, page);
        waitFor(() -> inDialog(R.id.netease_mpay_oversea__positive_button) != null);
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        // Backing out of Google's screen and confirming the message reports bind failure 1003.
        assertEquals("failure 1003;", results.toString());

        later();
        results.setLength(0);
        api.bind(3, answers);
        signIn(next(game));
        waitForResult();
        assertEquals("bound;", results.toString());
        assertEquals(guest.uid, user.uid);
        assertBoundTypes("[1, 3]");
        // After the bind the guest keeps its uid and gains type 3, and the server recorded an
        // api_bind for it.
        assertEquals("google api_bind " + guest.uid, server.logins().get(1));

        later();
        results.setLength(0);
        api.unBind(3, answers);
        waitForResult();
        assertEquals("unbound;", results.toString());
        assertBoundTypes("[1]");
    }

    @Test
    public void aGuestSwitchesToFacebookAfterTheSafetyCheckAndTheUserCentreNamesIt() throws Exception {
        start("g-switch", "guest", "facebook");
        User guest = guest();
        api.presentAccountSwitch(callback);
        Activity page = next(game);
        // The guest may set a migrate password first; skipped, the list stays for the player.
        waitFor(() -> inDialog(R.id.netease_mpay_oversea__clear_pwd) != null);
        tap(inDialog(R.id.netease_mpay_oversea__negative_button));
        GridView grid = page.findViewById(R.id.netease_mpay_oversea__login_channel_list);
        // The switch list shows only Facebook, the one channel offered besides guest.
        assertEquals(1, grid.getAdapter().getCount());
        View facebook = grid.getAdapter().getView(0, null, grid);
        assertEquals("Facebook", ((TextView) facebook.findViewById(R.id.netease_mpay_oversea__switch_channel_text)).getText().toString());

        tap(facebook);
        Activity login = next(page);
        signIn(login);
        waitFor(login::isFinishing);
        back(login, page);
        waitForResult();
        assertEquals("success;", results.toString());
        assertNotEquals(guest.uid, user.uid);
        assertEquals(4, user.loginType);
        // Switching ends in a different user whose only bound type is 4, unlike a bind, which
        // keeps the guest's uid.
        assertEquals("[4]", Arrays.toString(user.boundTypes));
        assertEquals("facebook switch_account " + user.uid, server.logins().get(1));
        assertEquals(user.uid, api.getCurrentUser().uid);
        assertTrue(page.isFinishing());

        // The user centre now shows the Facebook account's nickname from the server.
        later();
        api.openUserCenter(callback);
        Activity centre = next(game);
        entries(centre);
        assertEquals("facebook " + LocalAccounts.accountId("facebook"), text(centre, R.id.netease_mpay_oversea__nickname));
        assertEquals(View.VISIBLE, centre.findViewById(R.id.netease_mpay_oversea__login_type).getVisibility());

        // A new game asks the bound player to confirm, naming the account, then starts a new guest.
        String switched = user.uid;
        results.setLength(0);
        tap(entry(centre.findViewById(R.id.netease_mpay_oversea__user_center_entry_list), 2));
        // The confirm dialog repeats the nickname shown in the centre.
        assertEquals(text(centre, R.id.netease_mpay_oversea__nickname), ((TextView) inDialog(R.id.netease_mpay_oversea__nickname)).getText().toString());
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        Activity guestPage = next(centre);
        waitFor(guestPage::isFinishing);
        back(guestPage, centre);
        assertEquals("success;", results.toString());
        // The new game ends on a fresh guest, login type 1, with a uid different from the switched
        // account's.
        assertEquals(1, user.loginType);
        assertNotEquals(switched, user.uid);
    }

    @Test
    public void bindAndUnbindRefuseWithoutALoginForTheGuestTypeAndWhatTheServerRefuses() throws Exception {
        start("g-refusals", "guest", "facebook");
        api.bind(4, answers);
        api.unBind(4, answers);
        // Before any login, bind and unBind of type 4 fail with 1006 and 3003; repeating the same
        // calls gives 1005 and 3005 instead.
        assertEquals("failure 1006;failure 3003;", results.toString());
        api.bind(4, answers);
        api.unBind(4, answers);
        assertEquals("failure 1006;failure 3003;failure 1005;failure 3005;", results.toString());

        guest();
        api.bind(1, answers);
        api.unBind(1, answers);
        // With a guest logged in, binding or unbinding type 1 itself fails with 1007 and 3004.
        assertEquals("failure 1007;failure 3004;", results.toString());
        results.setLength(0);
        later();
        // The server refuses to unbind an account that is not bound; the player reads why first.
        api.unBind(4, answers);
        waitFor(() -> inDialog(R.id.netease_mpay_oversea__positive_button) != null);
        // The server's reason is shown in the dialog, and failure 3005 is checked after the player
        // confirms it.
        assertEquals("not bound", ((TextView) inDialog(R.id.netease_mpay_oversea__alert_message)).getText().toString());
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        assertEquals("failure 3005;", results.toString());
    }
}
