package com.netease.mpay.oversea.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.netease.hyxd.standin.MpayServer;
import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.skin.SkinManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The game with the account SDK against the server stand-in, and the player's hands: the game
 * calls MpayOverseaApi, a test taps what the player taps and reads what reaches the game's login
 * callback and the server.
 */
public abstract class ScreenTest {
    protected MpayServer server;
    protected Activity game;
    protected MpayOverseaApi api;
    protected String gameId;
    /** What reached the game's login callback, in order. */
    protected final StringBuilder results = new StringBuilder();
    protected User user;

    protected final MpayLoginCallback callback = new MpayLoginCallback() {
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
    protected void start(String id, String... channels) throws Exception {
        gameId = id;
        // The game's channels are registered before the SDK is built, so its first request already
        // finds them.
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
        // SkinManager is a single shared instance, so it is reset to keep one test's skin state
        // out of the next.
        SkinManager.getInstance().reset();
    }

    /** Lets time pass, so that guarded calls and taps count again. */
    protected static void later() {
        // The paused main looper's clock moves 3 s ahead and every task due in that time runs. tap
        // calls this first, so two taps in a row are always at least 3 s apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Idles the main thread until the condition holds, while the server and background tasks answer. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s of real time. The sleep lets server and worker
        // threads run; idle then runs whatever they posted to the main thread.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition still fails after the last round, the test fails here rather than
        // hanging.
        assertTrue(condition.getAsBoolean());
    }

    protected void waitForResult() throws InterruptedException {
        // This only means something if results was cleared before the call being waited on.
        waitFor(() -> results.length() > 0);
    }

    /** Android starting the page that this activity asked for. */
    public static Activity next(Activity from) throws Exception {
        return started(from).get();
    }

    /** Android starting the page that this activity asked for, as the controller of its lifecycle. */
    protected static ActivityController<? extends Activity> started(Activity from) throws Exception {
        // Peek leaves the intent queued. The get that follows removes it, so the next call sees
        // the activity started after this one.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent must name its component: an intent without one fails here with a
        // NullPointerException.
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the page through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Android handing the result of a finished page back to the page that started it. */
    protected static void back(Activity page, Activity to) {
        // A page that has not called finish has handed nothing back.
        assertTrue(page.isFinishing());
        // Robolectric matches the page's own intent to the request code it was started with.
        shadowOf(to).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player signs in on the provider's screen that this page opened, and the page hears the answer. */
    protected static void signIn(Activity page) throws Exception {
        Activity screen = next(page);
        screen.findViewById(android.R.id.button1).performClick();
        back(screen, page);
    }

    /** The view with this id in the dialog on top, or null. */
    protected static View inDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches newest first and skips dismissed dialogs, so a dialog stacked over another
        // wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i).findViewById(id);
            }
        }
        return null;
    }

    protected static void tap(View view) {
        later();
        // performClick is false when no listener took the click, and the tap then fails the test.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player confirms the test-server notice, and the game config loads before the page opens. */
    protected Activity loginPage() throws Exception {
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        return next(game);
    }

    /** A guest logged in through channelLogin, as the game's callback saw it. */
    protected User guest() throws Exception {
        later();
        // Clears results first, so waitForResult waits for this login's answer only.
        results.setLength(0);
        api.channelLogin(1, callback);
        loginPage();
        waitForResult();
        // Cleared again and time moved on, so the test's next call starts with empty results and
        // nothing held back by the 3 s guard.
        results.setLength(0);
        later();
        return user;
    }
}
