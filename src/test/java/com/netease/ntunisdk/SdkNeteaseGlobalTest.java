package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.linecorp.lgcorelite.LGCoreLiteAPIFactory;
import com.netease.hyxd.standin.LocalAccounts;
import com.netease.messiah.Channel;
import com.netease.messiah.Engine;
import com.netease.messiah.Social;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.ui.ScreenTest;
import com.netease.mpay.oversea.ui.WebPagesTest;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main channel as the game uses it: the engine's calls go through Channel to SdkNeteaseGlobal and the
 * account SDK, the test taps what the player taps, and reads what the engine gets back and what the mpay
 * server stand-in saw.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkNeteaseGlobalTest extends ScreenTest {
    /**
     * Static, so every startUniSdk in the test run passes a different name to start: g-ng1, g-ng2
     * and so on.
     */
    private static int games;

    /** UniSDK started by Channel with the main channel (and LINE beside it) against the server stand-in. */
    private void startUniSdk(String... props) throws Exception {
        start("g-ng" + (++games));
        // The props come as key and value pairs appended as string fields:
        // startUniSdk("LOGIN_TYPE", "2") adds ,"LOGIN_TYPE":"2". An odd number of props throws
        // ArrayIndexOutOfBoundsException at props[i + 1]. The values are not escaped.
        StringBuilder config = new StringBuilder("{\"plugins\":[\"SdkNeteaseGlobal\",\"SdkLineChanneling\"],\"APPID\":\"" + gameId
                + "\",\"APP_CHANNEL\":\"netease_global\",\"DOMAIN\":\"" + server.host() + "\",\"LANGUAGE_CODE\":\"JA\"");
        for (int i = 0; i < props.length; i += 2) {
            config.append(",\"").append(props[i]).append("\":\"").append(props[i + 1]).append('"');
        }
        SdkMgr.init(game, config.append('}').toString());
        // Cleared after SdkMgr.init and before Channel initializes, so NativeOnInitDone is the
        // only init callback recorded, and nothing is left over from an earlier test.
        Engine.calls.clear();
        new Channel(game).initialize();
    }

    /**
     * Engine.calls matches by prefix: "NativeOnLoginDone" matches any code, while
     * "NativeOnLoginDone(0)" waits for a success. The wait ends at the first match, and the caller
     * then asserts on the whole list.
     */
    private static List<String> engine(String callback) throws InterruptedException {
        waitFor(() -> !Engine.calls("Channel." + callback).isEmpty());
        return Engine.calls("Channel." + callback);
    }

    @Test
    public void initTakesTheGameConfigFromTheUniSdkConfigAndAnswersTheGame() throws Exception {
        startUniSdk();
        // Code 0 in the init callback means the init succeeded. The other asserts show that APPID,
        // DOMAIN and LANGUAGE_CODE from the UniSDK config reached the account SDK's settings.
        assertEquals(Arrays.asList("Channel.NativeOnInitDone(0)"), Engine.calls("Channel.NativeOnInitDone"));
        assertEquals("netease_global", SdkMgr.getInst().getChannel());
        assertEquals(gameId, SdkManager.getInstance().getGameId());
        assertEquals(server.host(), SdkManager.getSettings().host);
        assertEquals(GameLanguage.JA, SdkManager.getInstance().getLanguage());
    }

    @Test
    public void channelLoginAsGuestReportsTheUserToTheGame() throws Exception {
        // LOGIN_TYPE 2 with AUTH_CHANNEL guest logs in as a guest straight from the login page,
        // with no tap on a channel.
        startUniSdk("LOGIN_TYPE", "2", "AUTH_CHANNEL", "guest");
        Channel.login();
        loginPage();
        assertEquals(Arrays.asList("Channel.NativeOnLoginDone(0)"), engine("NativeOnLoginDone"));
        String uid = Channel.getPropStr("UIN");
        assertEquals(Arrays.asList("guest login_bind " + uid), server.logins());
        // The guest login type is 2. After a Facebook bind, BOUND_TYPES becomes "2,4", as the bind
        // test below shows.
        assertEquals("2", Channel.getPropStr("BOUND_TYPES"));
        assertEquals("guest", Channel.getPropStr("BOUND_TYPES_NAME"));
        // The account SDK's app key is used as UniSDK's udid.
        assertEquals(SdkManager.getInstance().getAppKey(), SdkMgr.getInst().getUdid());
        assertTrue(Channel.getPropStr("SESSION").startsWith("login-"));
        assertTrue(Channel.getPropStr("DEVICE_ID").startsWith("dev-"));
    }

    @Test
    public void loginOpensTheHomeWhoseGuestButtonLogsIn() throws Exception {
        startUniSdk();
        Channel.login();
        Activity home = loginPage();
        ViewGroup items = home.findViewById(R.id.netease_mpay_oversea__channel_login_items);
        // The first channel item on the home is the guest one. Tapping it and moving to the next
        // screen completes the login.
        assertEquals("Guest", ((TextView) items.getChildAt(0).findViewById(R.id.netease_mpay_oversea__switch_channel_text)).getText().toString());
        tap(items.getChildAt(0));
        next(home);
        assertEquals(Arrays.asList("Channel.NativeOnLoginDone(0)"), engine("NativeOnLoginDone"));
        assertEquals("guest", SdkMgr.getInst().getAuthTypeName());
        assertEquals(Arrays.asList("guest login_bind " + Channel.getPropStr("UIN")), server.logins());
    }

    @Test
    public void autoLoginCheckLogsTheStoredUserInAgain() throws Exception {
        String uid = guestLoggedIn();
        String session = Channel.getPropStr("SESSION");
        // LOGIN_TYPE 1 is the auto-login check. It reuses the stored login and, as the asserts
        // show, gets the same uid with a new session.
        Channel.setPropStr("LOGIN_TYPE", "1");
        later();
        Channel.login();
        next(next(game));
        assertEquals(Arrays.asList("Channel.NativeOnLoginDone(0)"), engine("NativeOnLoginDone"));
        assertEquals(uid, Channel.getPropStr("UIN"));
        assertNotEquals(session, Channel.getPropStr("SESSION"));
        assertEquals("token auto_login " + uid, server.logins().get(1));
    }

    /** A guest logged in through the game's channel login (as channelLoginAsGuest...), with these channels offered. */
    private String guestLoggedIn(String... channels) throws Exception {
        // Registers the channels offered to this game with the server, and then logs in through
        // the guest channel.
        startUniSdk("LOGIN_TYPE", "2", "AUTH_CHANNEL", "guest");
        server.addGame(gameId, channels);
        Channel.login();
        loginPage();
        // Waits for a successful login in particular, and then clears the calls so that the test's
        // own asserts start from an empty record.
        engine("NativeOnLoginDone(0)");
        Engine.calls.clear();
        return Channel.getPropStr("UIN");
    }

    @Test
    public void autoLoginCheckWithNoStoredLoginFails() throws Exception {
        startUniSdk("LOGIN_TYPE", "1");
        Channel.login();
        // When no login is stored, the auto-login check ends with code 10 and leaves UIN empty.
        assertEquals(Arrays.asList("Channel.NativeOnLoginDone(10)"), engine("NativeOnLoginDone"));
        assertEquals("", Channel.getPropStr("UIN"));
    }

    @Test
    public void logoutForgetsTheLoginAndTellsTheGame() throws Exception {
        guestLoggedIn();
        Channel.logout();
        assertEquals(Arrays.asList("Channel.NativeOnLogoutDone(0)"), engine("NativeOnLogoutDone"));
        assertEquals("", Channel.getPropStr("UIN"));
        Channel.extendFunc("{\"methodId\":\"getCurrentUser\"}");
        // After a logout, getCurrentUser answers with a false result and no user fields.
        assertEquals(Arrays.asList("Channel.NativeOnExtendFuncCall({\"methodId\":\"getCurrentUser\",\"result\":false})"),
                engine("NativeOnExtendFuncCall"));
    }

    @Test
    public void accountCommandsAnswerWithTheStoredLogin() throws Exception {
        String uid = guestLoggedIn();
        Channel.extendFunc("{\"methodId\":\"getCurrentUser\"}");
        Channel.extendFunc("{\"methodId\":\"getLastLoginType\"}");
        Channel.extendFunc("{\"methodId\":\"shouldAutoLogin\"}");
        List<String> answers = engine("NativeOnExtendFuncCall");
        assertEquals(answers.toString(), 3, answers.size());
        // The regex drops everything before the first brace and the closing parenthesis:
        // "Channel.NativeOnExtendFuncCall({...})" becomes "{...}" for JSONObject.
        JSONObject user = new JSONObject(answers.get(0).replaceAll("^[^{]*|\\)$", ""));
        assertEquals(uid, user.getString("uid"));
        assertEquals(Channel.getPropStr("SESSION"), user.getString("token"));
        assertEquals(2, user.getInt("authType"));
        assertEquals("guest", user.getString("authName"));
        assertEquals("guest", user.getString("boundNames"));
        assertTrue(answers.get(1), answers.get(1).contains("\"result\":\"guest\""));
        assertTrue(answers.get(2), answers.get(2).contains("\"result\":true"));

        // refreshUser logs in again with the stored token and answers with the user.
        Channel.extendFunc("{\"methodId\":\"refreshUser\"}");
        // refreshUser answers asynchronously, so the test waits for a fourth answer rather than
        // using engine(), which would return as soon as any answer existed.
        waitFor(() -> Engine.calls("Channel.NativeOnExtendFuncCall").size() == 4);
        JSONObject refreshed = new JSONObject(Engine.calls("Channel.NativeOnExtendFuncCall").get(3).replaceAll("^[^{]*|\\)$", ""));
        assertEquals("refreshUser", refreshed.getString("methodId"));
        assertEquals(uid, refreshed.getString("uid"));
        assertEquals("token refresh " + uid, server.logins().get(1));
    }

    @Test
    public void settingsCommandsReachTheAccountSdk() throws Exception {
        startUniSdk();
        // The UniSDK code ZH_HANT is expected to become GameLanguage.ZH_HK in the account SDK.
        Channel.setPropStr("LANGUAGE_CODE", "ZH_HANT");
        Channel.extendFunc("{\"methodId\":\"setLanguage\"}");
        assertEquals(GameLanguage.ZH_HK, SdkManager.getInstance().getLanguage());
        Channel.extendFunc("{\"methodId\":\"setSkin\",\"path\":\"skins/blue.apk\"}");
        assertTrue(SdkManager.getInstance().hasExtraParam());
        Channel.extendFunc("{\"methodId\":\"updateConfig\",\"gameId\":\"" + gameId + "-2\"}");
        assertEquals(gameId + "-2", SdkManager.getInstance().getGameId());
        assertEquals(server.host(), SdkManager.getSettings().host);
        // None of the three settings commands sends an answer to the engine.
        assertEquals(Arrays.asList(), Engine.calls("Channel.NativeOnExtendFuncCall"));
    }

    @Test
    public void logoutInTheUserCentreReachesTheGame() throws Exception {
        guestLoggedIn();
        Channel.openManager();
        Activity centre = next(game);
        GridView grid = centre.findViewById(R.id.netease_mpay_oversea__user_center_entry_list);
        // The user centre grid fills in asynchronously. With five entries, index 3 is taken as the
        // logout entry, confirmed in the dialog that follows.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
        tap(grid.getAdapter().getView(3, null, grid));
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        // A logout from the user centre reports code 3, where Channel.logout reports 0.
        assertEquals(Arrays.asList("Channel.NativeOnLogoutDone(3)"), engine("NativeOnLogoutDone"));
        assertEquals("", Channel.getPropStr("UIN"));
        assertTrue(centre.isFinishing());
    }

    @Test
    public void anOrderIsPaidOnThePayPageAndItsOutcomeReachesTheGame() throws Exception {
        String uid = guestLoggedIn();
        Channel.checkOrder("{\"productId\":\"gems\",\"productName\":\"Gems\",\"price\":1.5,\"currency\":\"USD\",\"count\":3,\"orderId\":\"o-1\"}");
        Activity page = next(game);
        // The server records the order total as price times count: 1.5 × 3 = 4.5 USD, unpaid and
        // under the player's uid.
        assertEquals(Arrays.asList("o-1 gems 3 4.5 USD " + uid + " unpaid"), server.orders());
        tap(page.findViewById(R.id.netease_mpay_oversea__title_bar_back));
        // Backing out of the pay page without paying gives orderStatus 3 and errReason "2003" in
        // the order sent back to the game.
        JSONObject order = new JSONObject(engine("NativeOnOrderCheckDone").get(0).replaceAll("^[^{]*|\\)$", ""));
        assertEquals("o-1", order.getString("orderId"));
        assertEquals(3, order.getInt("orderStatus"));
        assertEquals("2003", order.getString("errReason"));
    }

    @Test
    public void theRoleTheGameSetIsUploadedForThePlayer() throws Exception {
        String uid = guestLoggedIn();
        Channel.setPropStr("USERINFO_UID", "r-7");
        Channel.setPropStr("USERINFO_NAME", "Hero");
        Channel.setPropStr("USERINFO_GRADE", "12");
        Channel.upLoadUserInfo();
        waitFor(() -> server.roles().size() == 1);
        // Each server role record is "<uid> <role id> <json>", so the JSON starts after that
        // prefix.
        JSONObject role = new JSONObject(server.roles().get(0).substring((uid + " r-7 ").length()));
        assertEquals("Hero", role.getString("nickname"));
        assertEquals("12", role.getString("grade"));
    }

    @Test
    public void migrateCodeLoginMovesTheAccountOfTheCodeHere() throws Exception {
        startUniSdk("LOGIN_TYPE", "3");
        // Both guest and migrate_code are offered, so the account of another device can be moved
        // here with its code.
        server.addGame(gameId, "guest", "migrate_code");
        // A guest on another device shows its migrate code.
        String query = server.host() + "%s?game_id=" + gameId + "&device_id=";
        String device = new JSONObject(WebPagesTest.fetch(String.format(query, "/api/devices/init"), "uuid=other-phone"))
                .getJSONObject("device").getString("id");
        String other = new JSONObject(WebPagesTest.fetch(String.format(query, "/api/users/login/guest") + device, ""))
                .getJSONObject("user").getString("id");
        WebPagesTest.fetch(String.format(query, "/user_center/migrate_code/generate") + device + "&user_id=" + other, null);

        Channel.login();
        WebViewEx web = WebPagesTest.web(loginPage());
        String url = WebPagesTest.loaded(web);
        // Feeds the migrate-code response into the login page's onUserLogin bridge, as the page's
        // own script would. The dialog tap confirms moving the account.
        WebPagesTest.call(web, url, "onUserLogin", "data", WebPagesTest.fetch(url, "code=" + server.migrateCode(other)));
        tap(inDialog(R.id.netease_mpay_oversea__positive_button));
        assertEquals(Arrays.asList("Channel.NativeOnLoginDone(0)"), engine("NativeOnLoginDone"));
        assertEquals(other, Channel.getPropStr("UIN"));
    }

    @Test
    public void migrateCodeAndFeedbackCommandsOpenTheirPagesAndAnswer() throws Exception {
        String uid = guestLoggedIn();
        Channel.extendFunc("{\"methodId\":\"generateMigrateCode\"}");
        String url = WebPagesTest.loaded(WebPagesTest.web(next(game)));
        assertTrue(url, url.startsWith(server.host() + "/user_center/migrate_code/generate?"));

        Channel.extendFunc("{\"methodId\":\"openFeedback\"}");
        // Skipping the feedback page answers openFeedback with a false result. uploadEmail then
        // answers true with code 0 and stores the email under the player's uid.
        tap(next(game).findViewById(R.id.netease_mpay_oversea__skip));
        Channel.extendFunc("{\"methodId\":\"uploadEmail\",\"email\":\"player@example.com\"}");
        waitFor(() -> Engine.calls("Channel.NativeOnExtendFuncCall").size() == 2);
        List<String> answers = Engine.calls("Channel.NativeOnExtendFuncCall");
        assertTrue(answers.get(0), answers.get(0).contains("\"methodId\":\"openFeedback\",\"result\":false"));
        assertTrue(answers.get(1), answers.get(1).contains("\"result\":true,\"code\":0"));
        assertEquals(Arrays.asList("player@example.com"), server.feedback(uid));
    }

    @Test
    public void aLineGameLoginGivesItsCredentialsAndCarriesTheGamesLineShares() throws Exception {
        // AUTH_CHANNEL linegame sends the channel login through LINE, and the game offers line_v1
        // on the server.
        startUniSdk("LOGIN_TYPE", "2", "AUTH_CHANNEL", "linegame");
        server.addGame(gameId, "line_v1");
        LocalAccounts.signIn("linegame:hyxd-line-game");
        // The LINE Game SDK starts with the account SDK's login, not as an earlier test left it.
        ReflectionHelpers.setStaticField(LGCoreLiteAPIFactory.class, "instance", null);
        Channel.login();
        loginPage();
        engine("NativeOnLoginDone(0)");
        Channel.extendFunc("{\"methodId\":\"getThirdPartyCredentials\"}");
        Channel.extendFunc("{\"methodId\":\"isThirdPartyAuthValid\"}");
        waitFor(() -> Engine.calls("Channel.NativeOnExtendFuncCall").size() == 2);
        List<String> answers = Engine.calls("Channel.NativeOnExtendFuncCall");
        assertTrue(answers.get(0), answers.get(0).contains("\"uid\":\"" + LocalAccounts.accountId("linegame:hyxd-line-game") + "\""));
        // A valid LINE login is reported with status 300 and isValid true.
        assertTrue(answers.get(1), answers.get(1).contains("\"status\":300,\"isValid\":true"));

        // Only the LINE Game share has a plug-in in this app; the others end where the code finds none.
        Social social = new Social(game);
        social.initialize();
        social.share(Social.SOCIAL_LINE_GAME, "{\"templateId\":\"t1\",\"userId\":\"u9\",\"textMsgKey\":\"k\",\"textMsgVal\":\"v\",\"subTextMsgKey\":\"s\","
                + "\"subTextMsgVal\":\"w\",\"linkTextMsgKey\":\"l\",\"linkTextMsgVal\":\"x\"}");
        social.shareToFriend(Social.SOCIAL_TWITTER, "Title", "Text", null, null, "https://game.example", false);
        waitFor(() -> !Engine.calls("Social.NativeOnShareEnd").isEmpty());
        // Exactly one share end, with empty text, is recorded for the two share calls.
        assertEquals(Arrays.asList("Social.NativeOnShareEnd(0,0,)"), Engine.calls("Social.NativeOnShareEnd"));
    }

    @Test
    public void guestBindOpensTheBindCentreWhereABindReachesTheGame() throws Exception {
        // Offers guest and facebook, so the bind centre's first entry at index 0 is expected to be
        // Facebook.
        String uid = guestLoggedIn("guest", "facebook");
        Channel.guestBind();
        Activity centre = next(game);
        GridView grid = centre.findViewById(R.id.netease_mpay_oversea__bind_channel_list);
        waitFor(() -> grid.getAdapter() != null);
        tap(grid.getAdapter().getView(0, null, grid));
        Activity page = next(centre);
        signIn(page);
        waitFor(page::isFinishing);
        back(page, centre);
        centre.onBackPressed();
        // A bind reports code 13 to the game through NativeOnLoginDone rather than through a
        // separate callback.
        assertEquals(Arrays.asList("Channel.NativeOnLoginDone(13)"), engine("NativeOnLoginDone"));
        assertEquals("2,4", Channel.getPropStr("BOUND_TYPES"));
        assertTrue(SdkMgr.getInst().isBinded("facebook"));
        assertEquals("facebook bind_user " + uid, server.logins().get(1));
    }

    @Test
    public void guestBindOfTheAuthChannelAndItsUnbindReachTheGame() throws Exception {
        String uid = guestLoggedIn("guest", "facebook");
        // BIND_TYPE 1 with AUTH_CHANNEL facebook binds that channel directly, opening its sign-in
        // page instead of the bind centre, and the server logs api_bind instead of bind_user.
        Channel.setPropStr("BIND_TYPE", "1");
        Channel.setPropStr("AUTH_CHANNEL", "facebook");
        Channel.guestBind();
        signIn(next(game));
        assertEquals(Arrays.asList("Channel.NativeOnLoginDone(13)"), engine("NativeOnLoginDone"));
        assertEquals("guest,facebook", Channel.getPropStr("BOUND_TYPES_NAME"));
        assertEquals("facebook api_bind " + uid, server.logins().get(1));

        later();
        Channel.extendFunc("{\"methodId\":\"unBind\"}");
        // unBind also answers through NativeOnLoginDone, so the test waits for a second call. The
        // account keeps its uid and loses the facebook name.
        waitFor(() -> Engine.calls("Channel.NativeOnLoginDone").size() == 2);
        assertEquals("guest", Channel.getPropStr("BOUND_TYPES_NAME"));
        assertEquals(uid, Channel.getPropStr("UIN"));
    }

    @Test
    public void switchAccountLogsAnotherChannelsUserIn() throws Exception {
        String guest = guestLoggedIn("guest", "facebook");
        Channel.switchAccount();
        Activity page = next(game);
        // The guest skips setting a migrate password, then picks Facebook.
        waitFor(() -> inDialog(R.id.netease_mpay_oversea__clear_pwd) != null);
        tap(inDialog(R.id.netease_mpay_oversea__negative_button));
        GridView grid = page.findViewById(R.id.netease_mpay_oversea__login_channel_list);
        tap(grid.getAdapter().getView(0, null, grid));
        Activity login = next(page);
        signIn(login);
        waitFor(login::isFinishing);
        back(login, page);
        assertEquals(Arrays.asList("Channel.NativeOnLoginDone(0)"), engine("NativeOnLoginDone"));
        assertNotEquals(guest, Channel.getPropStr("UIN"));
        assertEquals("facebook", SdkMgr.getInst().getAuthTypeName());
        // The Facebook login made through switchAccount is logged as switch_account under the new
        // uid.
        assertEquals("facebook switch_account " + Channel.getPropStr("UIN"), server.logins().get(1));
    }
}
