/*
 * Drives the calls a game makes after login through `api`, each test first calling `start` with
 * its own game id and logging in with `guest()`. Each test then checks what the local `server`
 * recorded, what reached the callback lists and what sits in `AccountStore` for that game id.
 * Uploads are polled with `waitFor` rather than asserted at once. Where a test must also show that
 * nothing more arrives, it sleeps and idles the main looper so late callbacks run before the final
 * count.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.cache.SyncItemStore;
import com.netease.mpay.oversea.ui.ScreenTest;
import com.netease.mpay.oversea.ui.WebPagesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * What the game calls once a player is logged in: pay, role and receipt sync, the account queries
 * and logout, each against the server stand-in (refresh: LoginScreensTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAndSyncTest extends ScreenTest {
    @Test
    public void payCreatesTheOrderThenItsPayPageReportsWhenClosed() throws Exception {
        start("g-pay");
        guest();
        List<Integer> codes = new ArrayList<>();
        PaymentRequest request = new PaymentRequest.Builder().setOrderID("order-a").setGoodsID("gems").setGoodsName("Gems")
                .setGoodsCount(3).setPrice(5.97f).setCurrency("USD").build();
        // Only one of the two pay calls reports before the pay page is closed, so the list holds a
        // single 2003 here.
        api.pay(request, codes::add);
        api.pay(request, codes::add);
        assertEquals(Collections.singletonList(2003), codes);

        Activity page = next(game);
        // Two pay calls still leave one order, recorded as order id, goods id, count, price,
        // currency, the player's uid and its status.
        assertEquals(Collections.singletonList("order-a gems 3 5.97 USD " + user.uid + " unpaid"), server.orders());
        // The page's last loaded URL is fetched directly, so its status text can be seen following
        // the server's mark.
        String payUrl = shadowOf((WebView) page.findViewById(R.id.netease_mpay_oversea__webview)).getLastLoadedUrl();
        assertTrue(WebPagesTest.fetch(payUrl, null).contains(">unpaid<"));
        server.markPaid("order-a");
        assertTrue(WebPagesTest.fetch(payUrl, null).contains(">paid<"));

        // Closing the page delivers the other call's 2003 and finishes the activity.
        tap(page.findViewById(R.id.netease_mpay_oversea__title_bar_back));
        assertEquals(Arrays.asList(2003, 2003), codes);
        assertTrue(page.isFinishing());

        // The login is kept but the account detail is lost: an account problem, not a crash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With the device info cleared but the login kept, the next pay reports 2004 instead of
        // 2003.
        new AccountStore(game, gameId).accountDetailStore().clearDeviceInfo();
        api.pay(request, codes::add);
        assertEquals(Arrays.asList(2003, 2003, 2004), codes);
    }

    @Test
    public void roleInfoIsUploadedForThePlayerOnlyWhenItChanged() throws Exception {
        start("g-roles");
        guest();
        HashMap<String, String> role = new HashMap<>();
        role.put("role_id", "r-1");
        role.put("level", "3");
        // A uid that is not the logged-in player's is never uploaded, so the later total of two
        // counts only this player's records.
        api.syncRoleInfo("another-player", role);
        api.syncRoleInfo(user.uid, role);
        waitFor(() -> server.roles().size() == 1);
        // The unchanged map sends nothing; only the level change on the next call adds a second
        // record.
        api.syncRoleInfo(user.uid, role);
        role.put("level", "4");
        api.syncRoleInfo(user.uid, role);
        waitFor(() -> server.roles().size() == 2);
        // Sleeping and idling after the second upload gives any extra upload time to appear before
        // checking the count is still two.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> roles = server.roles();
        assertEquals(2, roles.size());
        // Each record starts with the uid and role_id, followed by the role map as JSON.
        assertTrue(roles.get(0).startsWith(user.uid + " r-1 ") && roles.get(0).contains("\"level\":\"3\""));
        assertTrue(roles.get(1).contains("\"level\":\"4\""));
    }

    @Test
    public void receiptsAreQueuedThenRemovedOnceSynced() throws Exception {
        start("g-receipts");
        guest();
        SyncItemStore queue = new AccountStore(game, gameId).getSyncItemStore();
        HashMap<String, String> receipt = new HashMap<>();
        receipt.put("sku", "gems");
        // `true` means the receipt was taken into the sync queue.
        assertTrue(api.setReceiptInfo("order-r", receipt));
        waitFor(() -> server.receipts().size() == 1);
        // Waiting for an empty queue shows the entry is deleted only after the server has stored
        // it.
        waitFor(() -> queue.getAll().isEmpty());
        assertTrue(server.receipts().get(0).startsWith(user.uid + " "));
        // The order id travels in the receipt JSON under the key "uid".
        assertTrue(server.receipts().get(0).contains("\"uid\":\"order-r\""));
    }

    @Test
    public void aReceiptStaysQueuedWhileTheServerCannotBeReached() throws Exception {
        start("g-receipts-down");
        guest();
        SyncItemStore queue = new AccountStore(game, gameId).getSyncItemStore();
        // The server is stopped before queueing, so every upload attempt fails.
        server.stop();
        HashMap<String, String> receipt = new HashMap<>();
        receipt.put("sku", "gems");
        assertTrue(api.setReceiptInfo("order-d", receipt));
        // A second receipt with the same order id is refused, and the queue size later confirms it
        // was not added twice.
        assertFalse(api.setReceiptInfo("order-d", receipt));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, queue.getAll().size());
    }

    @Test
    public void theAccountQueriesFollowTheStoredLoginUntilLogout() throws Exception {
        start("g-account");
        guest();
        User current = api.getCurrentUser();
        assertEquals(user.uid, current.uid);
        assertEquals(user.deviceId, current.deviceId);
        // A guest login gives last login type 1.
        assertEquals(1, api.getLastLoginType());
        assertFalse(api.reset());

        api.logout();
        // The current user is polled because it becomes null only some time after `logout()`
        // returns.
        waitFor(() -> api.getCurrentUser() == null);
        // The stored login info is kept but marked as cleared, not deleted.
        assertTrue(new AccountStore(game, gameId).loginInfoStore().getLoginInfo().cleared);
    }
}
