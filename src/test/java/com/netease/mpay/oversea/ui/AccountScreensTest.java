package com.netease.mpay.oversea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.storage.AccountStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account screens: the user centre, the bind centre and the account switch, from the game's
 * call to what reaches its callback and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ScreenTest {

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theUserCentreShowsTheGuestItsEntriesAndLogsOut() throws Exception {
        start("g-centre");
        User guest = guest();
        api.openUserCenter(callback);
        Activity centre = next(game);
        waitFor(() -> text(centre, R.id.netease_mpay_oversea__nickname).equals("Guest"));
        assertEquals("ID: " + guest.uid, text(centre, R.id.netease_mpay_oversea__id));
        assertEquals(View.VISIBLE, centre.findViewById(R.id.netease_mpay_oversea__guest_warnning).getVisibility());
        GridView grid = centre.findViewById(R.id.netease_mpay_oversea__user_center_entry_list);
        ListAdapter entries = grid.getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.append(((TextView) entries.getView(i, null, grid).findViewById(R.id.netease_mpay_oversea__user_center_entry_title)).getText()).append(';');
        }
        assertEquals("Switch account;Bind account;New game;Log out;Migrate code;", titles.toString());

        // The guest's bind entry has a red dot until the bind centre has been opened once.
        View bind = entries.getView(1, null, grid);
        assertEquals(View.VISIBLE, bind.findViewById(R.id.netease_mpay_oversea__user_center_red_point).getVisibility());
        tap(bind);
        Activity bindCentre = next(centre);
        assertEquals(9, bindCentre.getIntent().getIntExtra("launch_type", 0));
        assertEquals(View.GONE, entries.getView(1, null, grid).findViewById(R.id.netease_mpay_oversea__user_center_red_point).getVisibility());
        bindCentre.onBackPressed();
        back(bindCentre, centre);

        // The web entry opens its page in the SDK's web page.
        tap(entries.getView(4, null, grid));
        Intent web = shadowOf(centre).getNextStartedActivity();
        assertEquals(15, web.getIntExtra("launch_type", 0));
        TransmissionData.WebData page = web.getBundleExtra("data").getParcelable("data");
        assertTrue(page.pageUrl.startsWith(server.host() + "/user_center/migrate_code/generate?"));

        tap(entries.getView(3, null, grid));
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        assertEquals("logout;", results.toString());
        assertTrue(centre.isFinishing());
        assertTrue(new AccountStore(game, gameId).loginInfoStore().getLoginInfo().cleared);
        assertNull(api.getCurrentUser());
    }
}
