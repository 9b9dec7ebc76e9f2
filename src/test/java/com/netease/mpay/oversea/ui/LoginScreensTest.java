package com.netease.mpay.oversea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.netease.hyxd.standin.MpayServer;
import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.login.LoginScene;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialogManager;
import com.netease.mpay.oversea.widget.TitleBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The login screens as the game and its player use them: the game calls MpayOverseaApi, the test
 * taps what the player taps, and checks what reaches the game's callback and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    private MpayServer server;
    private Activity game;
    private MpayOverseaApi api;
    private String gameId;
    /** What reached the game's login callback, in order. */
    private final StringBuilder results = new StringBuilder();
    private User user;

    private final MpayLoginCallback callback = new MpayLoginCallback() {
        @Override
        public void onLoginSuccess(User u) {
            user = u;
            results.append("success;");
        }

        @Override
        public void onFailure(int code, String message) {
            results.append("failure ").append(code).append(' ').append(message).append(';');
        }

        @Override
        public void onUserLogout() {
            results.append("logout;");
        }

        @Override
        public void onDialogFinish(User u) {
            user = u;
            results.append("finish;");
        }
    };

    /** The game, with storage permission, started against a server that offers these channels. */
    private void start(String id, String... channels) throws Exception {
        gameId = id;
        server = MpayServer.start(0);
        server.addGame(gameId, channels);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        api = new MpayOverseaApi(game, "app-key", new GameConfig(gameId, "store", server.host(), GameLanguage.EN, false));
        api.setSkinPath(null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Lets time pass, so that guarded calls and taps count again. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Idles the main thread until the condition holds, while the server and background tasks answer. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void waitForResult() throws InterruptedException {
        waitFor(() -> results.length() > 0);
    }

    /** Android starting the page that this activity asked for. */
    private static Activity next(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The view with this id in the dialog on top. */
    private static View inDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i).findViewById(id);
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    private static void tap(View view) {
        later();
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player confirms the test-server notice, and the game config loads before the page opens. */
    private Activity loginPage() throws Exception {
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        return next(game);
    }

    @Test
    public void theSharedDialogsBarsAndSpinnerShowAndAnswerTaps() throws Exception {
        start("g-widgets");
        StringBuilder taps = new StringBuilder();
        Alerter.AlertDialogBuilder.dialog(game, "Bind now?", "Yes", (d, w) -> taps.append("yes;"), "No", (d, w) -> taps.append("no;"), null).show();
        assertEquals("Bind now?", ((TextView) inDialog(R.id.netease_mpay_oversea__alert_message)).getText().toString());
        assertEquals(View.GONE, inDialog(R.id.netease_mpay_oversea__faq_icon).getVisibility());
        tap(inDialog(R.id.netease_mpay_oversea__negative_button));
        Alerter.AlertDialogBuilder.scrollDialog(game, "Terms", "Agree", (d, w) -> taps.append("agree;")).show();
        assertEquals(View.GONE, inDialog(R.id.netease_mpay_oversea__negative_button).getVisibility());
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        assertEquals("no;agree;", taps.toString());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        Alerter.AlertDialogBuilder.toast(game, "Copied.").show();
        assertEquals("Copied.", ((TextView) game.findViewById(R.id.netease_mpay_oversea__widget_alert_window_text)).getText().toString());
        assertEquals(View.VISIBLE, game.findViewById(R.id.netease_mpay_oversea__widget_alerter_window).getVisibility());

        LoadingDialogManager.getInstance().show(game);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LoadingDialogManager.getInstance().dismiss();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        View web = LayoutInflater.from(game).inflate(R.layout.netease_mpay_oversea__web, null);
        TitleBarView bar = web.findViewById(R.id.netease_mpay_oversea__title_bar);
        bar.setReturnStyle(TitleBarView.ReturnStyle.CLOSE);
        bar.setup(v -> taps.append("close;"), "Pay");
        assertEquals(View.GONE, bar.findViewById(R.id.netease_mpay_oversea__title_bar_back_icon).getVisibility());
        assertEquals("Pay", ((TextView) bar.findViewById(R.id.netease_mpay_oversea__title_bar_title)).getText().toString());
        tap(bar.findViewById(R.id.netease_mpay_oversea__title_bar_back));
        assertTrue(taps.toString().endsWith("close;"));
    }

    @Test
    public void guestLoginMakesAGuestOnceAndANewOneWhenAsked() throws Exception {
        start("g-guest");
        api.channelLogin(1, callback);
        loginPage();
        waitForResult();
        assertEquals("success;", results.toString());
        assertEquals(1, user.loginType);
        assertEquals("[1]", Arrays.toString(user.boundTypes));
        LoginInfo stored = new AccountStore(game, gameId).loginInfoStore().getLoginInfo();
        assertEquals(user.uid, stored.userId);
        assertEquals(Arrays.asList("guest login_bind " + user.uid), server.logins());

        // The same device logs in as the same guest; a new guest is asked for with create_new_guest.
        String first = user.uid;
        results.setLength(0);
        later();
        api.channelLogin(1, callback);
        next(game);
        waitForResult();
        assertEquals(first, user.uid);
        results.setLength(0);
        GuestLogin.launch(game, true, new TransmissionData.LoginData(gameId, LoginScene.LOGIN, callback));
        next(game);
        waitForResult();
        assertEquals("success;", results.toString());
        assertNotEquals(first, user.uid);
        assertEquals(user.uid, new AccountStore(game, gameId).loginInfoStore().getLoginInfo().userId);
    }
}
