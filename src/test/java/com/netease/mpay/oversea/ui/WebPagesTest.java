/*
 * Tests the SDK's web pages by playing both the page and the server. web() and loaded() read which
 * address a page's web view was given. fetch() gets that address from the test server over HTTP,
 * and call() feeds the page's answer back through the web chrome client's onJsAlert. The SDK
 * replies to a bridge call by loading a javascript: address, so loaded() and saved() read the last
 * reply. Flows begin with the game's API, and results, the server's records and the account store
 * are checked as in the login screen tests.
 */
package com.netease.mpay.oversea.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.FeedbackCallback;
import com.netease.mpay.oversea.MpayFeedbackResult;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.AlertType;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.login.RequestException;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.web.WebViewEx;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDK's web pages. Robolectric's WebView loads nothing, so the test reads the address a page
 * was asked to load, fetches it from the server stand-in as the page would, and plays the page's
 * bridge calls through the alert() channel that the bridge script uses.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends ScreenTest {
    /**
     * Finds a page's web view by the id that every page in these tests shares.
     */
    public static WebViewEx web(Activity page) {
        return page.findViewById(R.id.netease_mpay_oversea__webview);
    }

    /** What the page's web view was last asked to load: the page, or a script the SDK runs in it. */
    public static String loaded(WebViewEx web) {
        // Because the SDK answers bridge calls by loading javascript: addresses, this returns
        // either the page's address or its latest reply, whichever was loaded last.
        return shadowOf(web).getLastLoadedUrl();
    }

    /** The page at this address makes a bridge call; false when the SDK refuses it. */
    public static boolean call(WebViewEx web, String url, String method, String... params) throws Exception {
        JSONObject p = new JSONObject();
        // Params come as name, value pairs and i steps by two, so ("content", code) becomes
        // {"content": code}. An odd count throws at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        // Builds the JSON message with a method name and a params object, the shape onJsAlert
        // expects.
        String message = new JSONObject().put("method", method).put("params", p).toString();
        // The url argument is the calling page's address, which the SDK checks before
        // host-restricted calls such as getSDKToken. The JsResult's callback does nothing, and
        // idling afterwards runs whatever the handler posted to the main thread.
        boolean handled = shadowOf(web).getWebChromeClient().onJsAlert(web, url, message, new JsResult(r -> { }));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** What the server answers the page: a GET, or the POST of a form's fields. */
    public static String fetch(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A null form sends a GET. Any non-null form, even an empty one, turns on output, so the
        // request becomes a POST with the UTF-8 body.
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // For status 400 and above the body is read from the error stream, so a refusal's JSON
        // comes back as a string instead of throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** The file that the page was told an image went to. */
    private static File saved(WebViewEx web) {
        // Pulls the path out of a reply of the form setSavedStatus(true, "path");. The greedy
        // group runs to the last quote before );. The assertion message shows the whole reply when
        // it does not match.
        Matcher m = Pattern.compile("setSavedStatus\\(true, \"(.+)\"\\);").matcher(loaded(web));
        assertTrue(loaded(web), m.find());
        return new File(m.group(1));
    }

    private LoginInfo stored() {
        // Builds a new store on each call, so it reads whatever the SDK saved last.
        return new AccountStore(game, gameId).loginInfoStore().getLoginInfo();
    }

    @Test
    public void theMigrateCodePageAnswersTheCallsItsPageMakes() throws Exception {
        start("g-web-page", "guest");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        guest();
        api.generateMigrateCode(callback);
        Activity page = next(game);
        WebViewEx web = web(page);
        String url = loaded(web);
        // The page address starts with the server host and the generate path. Fetching it returns
        // HTML that contains this guest's code.
        assertTrue(url, url.startsWith(server.host() + "/user_center/migrate_code/generate?"));
        String html = fetch(url, null);
        String code = server.migrateCode(stored().userId);
        assertTrue(html, html.contains(code));
        // The loaded page gets the bridge script with the SDK's config and, on a configured host, getSDKToken.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        String bridge = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(bridge, bridge.contains("\"version\":\"a2.4.0\"") && bridge.contains("getSDKToken = function"));

        assertTrue(call(web, url, "saveToClipboard", "content", code));
        assertEquals(code, game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // The clipboard reply loads setCopyStatus(true) into the page.
        assertEquals("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(true);", loaded(web));
        call(web, url, "saveMigrateCode", "code", code);
        File image = saved(web);
        // saveMigrateCode names the file at once but writes it later, so the test waits until the
        // file has content.
        waitFor(() -> image.length() > 0);
        // Robolectric's WebView takes no frame from its layout (its engine does that): the test gives it the measured one.
        ReflectionHelpers.setField(web, "mRight", web.getMeasuredWidth());
        ReflectionHelpers.setField(web, "mBottom", web.getMeasuredHeight());
        // With the frame set, screenShot has an area to draw, and its reply names another file
        // that must be non-empty.
        call(web, url, "screenShot");
        assertTrue(saved(web).length() > 0);

        // Only the pages of the configured hosts get the SDK token.
        assertFalse(call(web, "https://elsewhere.example/page", "getSDKToken"));
        // The same call made from another host returns false and sends no token. Made from the
        // page's own address, it loads setSdkToken with the stored token.
        assertFalse(loaded(web).contains("setSdkToken"));
        assertTrue(call(web, url, "getSDKToken"));
        assertEquals("javascript:NMOJSBridge.Common.setSdkToken(\"" + stored().token + "\");", loaded(web));

        call(web, url, "alert", "message", "Code saved.");
        assertEquals("Code saved.", ((TextView) inDialog(R.id.netease_mpay_oversea__alert_message)).getText().toString());
        call(web, url, "toast", "message", "Copied.");
        // The toast text shows in a view inside the page's own window, not as an Android toast.
        assertEquals("Copied.", ((TextView) page.findViewById(R.id.netease_mpay_oversea__widget_alert_window_text)).getText().toString());
        // A market: link is taken over by the web view client, which opens it as an ACTION_VIEW
        // intent from the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=" + gameId));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());

        call(web, url, "closeWindow");
        // closeWindow ends the login with failure 1002 and the cancel string, then finishes the
        // page.
        assertEquals("failure 1002 " + game.getString(R.string.netease_mpay_oversea__login_error_cancel) + ";", results.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPageThatFindsTheTokenBadClearsItAndLogsTheUserOut() throws Exception {
        start("g-web-token", "guest");
        guest();
        String uid = stored().userId;
        api.generateMigrateCode(callback);
        WebViewEx web = web(next(game));
        // onError with the login-invalid code shows an alert. Its OK logs out through the callback
        // and clears the stored token but keeps the user id.
        call(web, loaded(web), "onError", "code", "" + RequestException.ERR_LOGIN_INVALID, "message", "login invalid");
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        assertEquals("logout;", results.toString());
        assertEquals(uid, stored().userId);
        assertNull(stored().token);
    }

    @Test
    public void steamAndPsnLogInThroughTheirWebPages() throws Exception {
        start("g-web-steam", "guest", "steam", "psn");
        // The channel value comes from LoginType, and the page's address carries the web login
        // path for that channel.
        api.channelLogin(LoginType.STEAM.getValue(), callback);
        Activity page = loginPage();
        WebViewEx web = web(page);
        String url = loaded(web);
        assertTrue(url, url.startsWith(server.host() + "/web/login/steam?"));
        // The server's answer to the form becomes the data of onUserLogin, as the page would pass
        // it on.
        call(web, url, "onUserLogin", "data", fetch(url, "account=steam-7656"));
        waitForResult();
        assertEquals("success;", results.toString());
        assertEquals(LoginType.STEAM.getValue(), user.loginType);
        // The user is bound only to this channel's type, 7, and the stored login type matches it.
        assertEquals("[7]", Arrays.toString(user.boundTypes));
        assertEquals(user.uid, stored().userId);
        assertEquals(LoginType.STEAM, stored().loginType);
        assertEquals(Arrays.asList("steam login_bind " + user.uid), server.logins());
        // A login that isn't a guest's is followed by the review page.
        String review = loaded(web(next(page)));
        // The review page's content is fetched from the server and names the game.
        assertTrue(fetch(review, null).contains("Enjoying " + gameId));

        results.setLength(0);
        later();
        api.channelLogin(LoginType.PSN.getValue(), callback);
        web = web(next(game));
        url = loaded(web);
        assertTrue(url, url.startsWith(server.host() + "/web/login/psn?"));
        call(web, url, "onUserLogin", "data", fetch(url, "account=psn-player"));
        waitForResult();
        assertEquals(LoginType.PSN.getValue(), user.loginType);
        assertEquals(LoginType.PSN, stored().loginType);
        // The second web channel adds the second login_bind record on the server.
        assertEquals("psn login_bind " + user.uid, server.logins().get(1));
    }

    @Test
    public void aMigrateCodeMovesItsAccountToThisDevice() throws Exception {
        start("g-web-inherit", "guest", "migrate_code");
        // A guest on another device shows its migrate code.
        String query = server.host() + "%s?game_id=" + gameId + "&device_id=";
        // Registers another device and logs in a guest there through raw HTTP calls, then
        // generates that guest's code so the server has one to accept.
        String device = new JSONObject(fetch(String.format(query, "/api/devices/init"), "uuid=other-phone")).getJSONObject("device").getString("id");
        String other = new JSONObject(fetch(String.format(query, "/api/users/login/guest") + device, "")).getJSONObject("user").getString("id");
        fetch(String.format(query, "/user_center/migrate_code/generate") + device + "&user_id=" + other, null);

        // A mistyped code fails with the server's reason.
        api.migrateCodeLogin(callback);
        WebViewEx web = web(loginPage());
        String url = loaded(web);
        assertTrue(url, url.startsWith(server.host() + "/web/login/migrate_code?"));
        // The code code-0 is refused. The server's JSON supplies the code and reason for onError,
        // and OK on the alert reports failure 1002 with that reason.
        JSONObject refusal = new JSONObject(fetch(url, "code=code-0"));
        call(web, url, "onError", "code", refusal.getString("code"), "message", refusal.getString("reason"));
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        assertEquals("failure 1002 unknown migrate code;", results.toString());

        results.setLength(0);
        later();
        api.migrateCodeLogin(callback);
        web = web(next(game));
        url = loaded(web);
        call(web, url, "onUserLogin", "data", fetch(url, "code=" + server.migrateCode(other)));
        // Even a successful migration waits for an OK on a dialog before the callback reports
        // success.
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        assertEquals("success;", results.toString());
        assertEquals(other, user.uid);
        assertEquals(LoginType.GUEST.getValue(), user.loginType);
        assertEquals(other, stored().userId);
        // The raw guest login was recorded with null as its second field, and the migration as
        // inherit for the same uid.
        assertEquals(Arrays.asList("guest null " + other, "migrate_code inherit " + other), server.logins());
    }

    @Test
    public void waitForVerifyGivesThePagesTokenOrThrowsWhenThePageCloses() throws Exception {
        start("g-web-verify", "guest");
        // One-slot arrays let the waiting thread hand its token or exception back to the test.
        String[] token = new String[1];
        RequestException[] thrown = new RequestException[1];
        LoginError error = new LoginError(10001, "verification needed");
        // Two rounds. In the first the page verifies and the wait returns its token; in the second
        // the page closes and the wait throws.
        for (String method : new String[]{"onVerify", "closeWindow"}) {
            WebLoginVerifier verifier = new WebLoginVerifier(error, game);
            // waitForVerify blocks its caller, so it runs on its own thread while the main thread
            // plays the page.
            Thread waiting = new Thread(() -> {
                try {
                    token[0] = verifier.waitForVerify(server.host() + "/verify");
                } catch (RequestException e) {
                    thrown[0] = e;
                }
            });
            waiting.start();
            Activity page = next(game);
            // The bridge call is made only once the thread is parked in WAITING, so the answer
            // cannot arrive before the wait has begun.
            waitFor(() -> waiting.getState() == Thread.State.WAITING);
            WebViewEx web = web(page);
            assertEquals(server.host() + "/verify", loaded(web));
            call(web, loaded(web), method, "token", "verified-1");
            // The join is bounded to five seconds, so a wait that never ends fails the checks
            // instead of hanging the test.
            waiting.join(5000);
            assertTrue(page.isFinishing());
        }
        assertEquals("verified-1", token[0]);
        // The exception carries the very same error object, whose alerter is set to NO_ALERTER.
        assertSame(error, thrown[0].getError());
        assertEquals(AlertType.NO_ALERTER, error.alerter);
    }

    @Test
    public void feedbackSendsAValidEmailFromThePageAndFromTheGame() throws Exception {
        start("g-feedback", "guest");
        guest();
        String uid = stored().userId;
        StringBuilder feedback = new StringBuilder();
        FeedbackCallback feedbackCallback = new FeedbackCallback() {
            @Override
            public void onSuccess() {
                feedback.append("sent;");
            }

            @Override
            public void onFailure() {
                feedback.append("skipped;");
            }
        };
        api.openFeedback(feedbackCallback);
        Activity page = next(game);
        EditText input = page.findViewById(R.id.netease_mpay_oversea__input);
        input.setText("not an address");
        tap(page.findViewById(R.id.netease_mpay_oversea__submit));
        // An invalid address only swaps the input's background to the warning drawable and sends
        // nothing.
        assertEquals(R.drawable.netease_mpay_oversea__edit_warning_background, shadowOf(input.getBackground()).getCreatedFromResId());
        input.setText(" player@example.com ");
        tap(page.findViewById(R.id.netease_mpay_oversea__submit));
        waitFor(() -> feedback.length() > 0);
        assertEquals("sent;", feedback.toString());
        assertTrue(page.isFinishing());
        // The padded address reaches the server without its surrounding spaces, and success
        // finishes the page.
        assertEquals(Collections.singletonList("player@example.com"), server.feedback(uid));

        api.openFeedback(feedbackCallback);
        // Skip reports onFailure, so the buffer adds skipped; after the earlier sent;.
        tap(next(game).findViewById(R.id.netease_mpay_oversea__skip));
        assertEquals("sent;skipped;", feedback.toString());

        // The game uploads on a worker thread, for the user that is logged in.
        MpayFeedbackResult[] uploaded = new MpayFeedbackResult[2];
        Thread worker = new Thread(() -> {
            uploaded[0] = api.uploadEmail(uid, "second@example.com");
            uploaded[1] = api.uploadEmail("someone-else", "third@example.com");
        });
        worker.start();
        worker.join(5000);
        assertTrue(uploaded[0].isOK());
        // The logged-in uid uploads, while any other uid gets ERR_REQUIRE_LOGIN and leaves the
        // server's list unchanged.
        assertEquals(MpayFeedbackResult.ERR_REQUIRE_LOGIN, uploaded[1].getCode());
        assertEquals(Arrays.asList("player@example.com", "second@example.com"), server.feedback(uid));
    }
}
