package com.netease.mpay.oversea.thirdapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.netease.hyxd.standin.LocalAccounts;
import com.netease.hyxd.standin.SignInActivity;
import com.netease.hyxdtw.wxapi.WXEntryActivity;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.MpayInterimActivity;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.ui.GooglePlayGamesLoginView;
import com.netease.mpay.oversea.ui.ScreenTest;
import com.netease.mpay.oversea.ui.WebPagesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * The third-party logins as the game and its player use them: the game calls channelLogin, the
 * player signs in on the provider's screen (the sign-in stand-in) or backs out, and the test
 * checks what reaches the game's callback and what the server stand-in checked and answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest extends ScreenTest {
    /** The login page the SDK opened, as Android runs it. */
    private ActivityController<? extends Activity> page;
    /** The stub that runs the browser login. */
    private ActivityController<? extends Activity> stub;
    /** The activity that the provider's answer started, if any. */
    private Activity answered;

    /**
     * Runs everything posted to the main looper so far; many steps need that before the next
     * check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game logs in through a channel; the player confirms the test-server notice, and the channel's page opens. */
    private void channelLogin(int channel) throws Exception {
        later();
        // Clears earlier callback text so each login's result is checked on its own.
        results.setLength(0);
        api.channelLogin(channel, callback);
        idle();
        View notice = inDialog(R.id.netease_mpay_oversea__positive_button);
        // The notice does not always appear, so it is clicked only when present.
        if (notice != null) {
            notice.performClick();
        }
        // The page is taken as a controller so the test can drive its pause and resume.
        page = started(game);
    }

    /**
     * The player on the provider's screen that the page opened: signs in, or backs out, and comes
     * back to the page. The answer goes back to the page as its activity result, unless the SDK
     * hears it itself; an activity the answer starts (WeChat's entry) runs before the page resumes.
     */
    private void signIn(boolean signIn) throws Exception {
        Activity screen = next(page.get());
        // Paused as Android would pause it while the provider's screen is on top.
        page.pause();
        Intent request = screen.getIntent();
        if (signIn) {
            screen.findViewById(android.R.id.button1).performClick();
        } else {
            screen.onBackPressed();
        }
        // With EXTRA_RECEIVER the answer travels through that receiver; otherwise the screen's
        // result is handed to the page by hand.
        if (!request.hasExtra(SignInActivity.EXTRA_RECEIVER)) {
            shadowOf(page.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        // Taken before the page resumes, so an activity started by the answer runs first.
        answered = shadowOf(page.get()).peekNextStartedActivity() != null ? next(page.get()) : null;
        page.resume();
        idle();
    }

    /**
     * The game logs in through the channel: the player backs out of the provider's screen first
     * (the game hears the failure), then signs in; the server took the SDK's token for the account
     * the SDK issued it to.
     */
    private void backOutThenSignIn(int type, String serverType, String app) throws Exception {
        channelLogin(type);
        signIn(false);
        assertFailed();
        channelLogin(type);
        signIn(true);
        assertLoggedIn(type, serverType);
        // The server's account for this user is the one the local sign-in issued for this app.
        assertEquals(LocalAccounts.accountId(app), server.account(user.uid));
    }

    /** The player confirms the message that the page shows, and the game hears the failure. */
    private void assertFailed() throws InterruptedException {
        // The game hears the failure only after the player dismisses the dialog.
        waitFor(() -> inDialog(R.id.netease_mpay_oversea__positive_button) != null);
        inDialog(R.id.netease_mpay_oversea__positive_button).performClick();
        waitForResult();
        // The full results text goes in the assertion message so a wrong code shows what arrived.
        assertTrue(results.toString(), results.toString().startsWith("failure 1002 "));
    }

    /** The user the login ended in: its type, its bound account, and the server's record of the login. */
    private void assertLoggedIn(int type, String serverType) throws InterruptedException {
        waitForResult();
        // Exactly one success, since channelLogin cleared earlier results.
        assertEquals("success;", results.toString());
        assertEquals(type, user.loginType);
        assertEquals("[" + type + "]", Arrays.toString(user.boundTypes));
        List<String> logins = server.logins();
        // The latest server login reads "<type> login_bind <uid>".
        assertEquals(serverType + " login_bind " + user.uid, logins.get(logins.size() - 1));
    }

    @Test
    public void aChannelThatTheGameConfigDoesNotOfferFailsOnItsPage() throws Exception {
        start("g-closed", "guest");
        // The config offers only guest, so channel 4 fails on its page and the server sees no
        // login.
        channelLogin(4);
        assertFailed();
        assertTrue(server.logins().isEmpty());
    }

    @Test
    public void googleSignsInWithItsServerAuthCode() throws Exception {
        start("g-google", "google");
        backOutThenSignIn(3, "google", "google:hyxd-google-web-client");
    }

    @Test
    public void playGamesIsTheGooglePageWhereTheConfigChoosesIt() throws Exception {
        start("g-games", "google:games");
        channelLogin(3);
        // Reads the private field mHandler by reflection; renaming that field breaks this check.
        assertTrue(ReflectionHelpers.getField(page.get(), "mHandler") instanceof GooglePlayGamesLoginView);
        signIn(true);
        assertLoggedIn(3, "google");
    }

    @Test
    public void facebookSignsInWithItsAccessToken() throws Exception {
        start("g-facebook", "facebook");
        backOutThenSignIn(4, "facebook", "facebook");
    }

    @Test
    public void twitterSignsInWithOAuthEcho() throws Exception {
        start("g-twitter", "twitter");
        backOutThenSignIn(5, "twitter", "twitter:hyxd-twitter-key");
    }

    @Test
    public void lineSignsInWithItsAccessToken() throws Exception {
        start("g-line", "line");
        backOutThenSignIn(9, "line", "line:hyxd-line-channel");
    }

    @Test
    public void lineGameSignsInWithItsAccessToken() throws Exception {
        start("g-linegame", "line_v1");
        backOutThenSignIn(10, "line_game", "linegame:hyxd-line-game");
    }

    @Test
    public void amazonHandsOnItsSignInWhenThePageResumes() throws Exception {
        start("g-amazon", "amazon");
        backOutThenSignIn(8, "amazon", "amazon");
    }

    @Test
    public void dmmSignsInOnTheInterimPageOnceItsSdkStartedWithTheApp() throws Exception {
        start("g-dmm", "dmm");
        backOutThenSignIn(6, "dmm", "dmm:hyxd-dmm-app");
        // After the second login the page is the interim activity.
        assertTrue(page.get() instanceof MpayInterimActivity);
    }

    @Test
    public void weChatAnswersThroughTheAppsWXEntryActivity() throws Exception {
        start("g-wechat", "wechat");
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registered before the login so the package manager reports the app as installed.
        shadowOf(game.getPackageManager()).installPackage(weChat);
        backOutThenSignIn(14, "wechat", "wechat:wx-hyxd");
        // The answer arrived through WXEntryActivity, which ran before the page resumed.
        assertEquals(WXEntryActivity.class, answered.getClass());
    }

    /**
     * The game logs in through Nintendo: the SDK's stub asks the server for a login session, opens
     * the browser at its page, and the player goes there; the page's URL.
     */
    private String openBrowser() throws Exception {
        channelLogin(13);
        // The stub is the activity the page started; it acts once it has window focus.
        stub = started(page.get());
        stub.windowFocusChanged(true);
        // The session request is answered asynchronously, so the test waits for the browser intent
        // to be started.
        waitFor(() -> shadowOf(stub.get()).peekNextStartedActivity() != null);
        Intent browser = shadowOf(stub.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Losing focus and pausing is what leaving for the browser does to the stub.
        stub.windowFocusChanged(false).pause();
        return browser.getDataString();
    }

    @Test
    public void nintendoSignsInAtTheBrowserPageAndItsCodeCountsOnlyAfterThat() throws Exception {
        start("g-nintendo", "nintendo");
        // The player comes back from the browser without signing in: the server refuses the code.
        openBrowser();
        // Focus returns without a sign-in, so the stub checks a code the server has not accepted.
        stub.resume().windowFocusChanged(true);
        assertFailed();

        String url = openBrowser();
        // Fetching the URL is the player signing in at the browser page.
        assertTrue(WebPagesTest.fetch(url, null).contains("Signed in"));
        stub.resume().windowFocusChanged(true);
        assertLoggedIn(13, "nintendo");
        // The stub finishes itself after a successful login.
        assertTrue(stub.get().isFinishing());
    }

    /** The player logs in through the channel, signing in on its screen. */
    private void login(int channel) throws Exception {
        channelLogin(channel);
        signIn(true);
        waitForResult();
        assertEquals("success;", results.toString());
    }

    /** What the game's credentials call answered; a login page the SDK opens is the player's to sign in at, or back out of. */
    private String credentials(int channel, Boolean signIn) throws Exception {
        StringBuilder answer = new StringBuilder();
        // The call returns true when accepted; the answer itself arrives through the callback.
        assertTrue(api.getThirdPartyCredentials(channel, new SyncApiAuthCallback() {
            @Override
            public void onSuccess(String id, String token) {
                // Only the token's presence is recorded, since its value changes from run to run.
                answer.append(id).append(token.isEmpty() ? "" : " with token");
            }

            @Override
            public void onFailure(int code) {
                answer.append(code);
            }
        }));
        // Null means no login page is expected; true signs in on it, false backs out.
        if (signIn != null) {
            page = started(game);
            signIn(signIn);
        }
        waitFor(() -> answer.length() > 0);
        return answer.toString();
    }

    @Test
    public void credentialsComeFromTheBoundAccountThroughItsSdkOrItsLoginPage() throws Exception {
        start("g-credentials", "google", "facebook", "twitter");
        // With no login, channel 4 answers 201. After a login through channel 3, channel 4 answers
        // 202 and channel 3 answers 205.
        assertEquals("201", credentials(4, null));
        login(3);
        assertEquals("202", credentials(4, null));
        assertEquals("205", credentials(3, null));

        login(4);
        String facebookId = LocalAccounts.accountId("facebook");
        assertEquals(facebookId + " with token", credentials(4, null));
        // Without the SDK's token the SDK's login page opens.
        LoginManager.getInstance().logOut();
        // Backing out of the SDK's page answers 204; signing in there hands the credentials out
        // again.
        assertEquals("204", credentials(4, false));
        assertEquals(facebookId + " with token", credentials(4, true));
        // Only the bound account's credentials are handed out; another one's token is dropped.
        LocalAccounts.store().edit().putString("device_id", "another-device").commit();
        // The local account no longer matches the bound one, so the answer is 203 and the current
        // access token is cleared.
        assertEquals("203", credentials(4, null));
        assertNull(AccessToken.getCurrentAccessToken());

        login(5);
        // Signed out of channel 5's SDK, the login page opens and signing in restores the
        // credentials.
        LocalAccounts.signOut("twitter:hyxd-twitter-key");
        assertEquals(LocalAccounts.accountId("twitter:hyxd-twitter-key") + " with token", credentials(5, true));
    }

    @Test
    public void authValidityFollowsTheBoundAccountAndItsSdkSession() throws Exception {
        start("g-valid", "google", "facebook", "twitter", "line_v1");
        StringBuilder answers = new StringBuilder();
        // Each answer is appended as its code followed by "+" or "-".
        CheckApiAuthCallback check = (code, valid) -> answers.append(code).append(valid ? "+ " : "- ");
        api.isThirdPartyAuthValid(4, check);
        login(3);
        api.isThirdPartyAuthValid(3, check);
        api.isThirdPartyAuthValid(4, check);
        login(4);
        api.isThirdPartyAuthValid(4, check);
        LoginManager.getInstance().logOut();
        api.isThirdPartyAuthValid(4, check);
        login(5);
        api.isThirdPartyAuthValid(5, check);
        LocalAccounts.signOut("twitter:hyxd-twitter-key");
        api.isThirdPartyAuthValid(5, check);
        login(10);
        api.isThirdPartyAuthValid(10, check);
        // Lets channel 10's check finish before the sign-out changes its session.
        idle();
        LocalAccounts.signOut("linegame:hyxd-line-game");
        api.isThirdPartyAuthValid(10, check);
        idle();
        // One answer per call, in call order. Channel 4 before any login gives 301-. After the
        // channel 3 login, 3 gives 304- and 4 gives 302-. Channel 4 after its login gives 300+,
        // then 301- after the logout. Channels 5 and 10 each give 300+, then 303- once signed out.
        assertEquals("301- 304- 302- 300+ 301- 300+ 303- 300+ 303- ", answers.toString());
    }
}
