/*
 * Tests the LINE plug-in against a local LINE Game SDK whose accounts and friends come from
 * LocalAccounts and LGCoreLiteAPI. Before each test, UniSDK starts with only that plug-in, and its
 * friend, share and extend-func listeners all append to one results list, so each test compares
 * the strings in arrival order. Setup signs the APP account in and logs the SDK in, and the tests
 * then check the account query, friend paging and totals, template shares, the error code after a
 * new sign-in, and the Open Chat terms screen from launch to its result.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.linecorp.lgcorelite.LGCoreLiteAPI;
import com.linecorp.lgcorelite.LGCoreLiteAPIFactory;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGLoginState;
import com.netease.hyxd.standin.LocalAccounts;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.QueryFriendListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SdkLineChannelingTest {
    /**
     * The LocalAccounts key for this test's LINE app. The part after the colon, lg1, is also the
     * id passed to LGCoreLiteAPIFactory and addFriend, and the two must match.
     */
    private static final String APP = "linegame:lg1";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Shared by the friend, share and extend-func listeners, so each test can assert on the whole
     * sequence of callbacks.
     */
    private final List<String> results = new ArrayList<String>();
    private SdkBase uni;

    /** UniSDK with the LINE plug-in, and the LINE Game SDK signed in as the account login leaves it. */
    @Before
    public void startSignedIn() {
        SdkMgr.init(activity, "{\"plugins\":[\"SdkLineChanneling\"],\"APPID\":\"hyxd\"}");
        uni = SdkMgr.getInst();
        uni.setQueryFriendListener(new QueryFriendListener() {
            @Override public void onQueryFriendListFinished(List<AccountInfo> friends) { results.add("friends " + json(friends)); }
            @Override public void onQueryFriendListInGameFinished(List<AccountInfo> friends) { results.add("in game " + json(friends)); }
            @Override public void onQueryMyAccountFinished(AccountInfo account) { results.add(AccountInfo.json2Str(account)); }
        }, 1);
        uni.setShareListener(success -> results.add("shared " + success), 1);
        uni.setExtendFuncListener(results::add, 1);
        uni.ntInit(null);
        // Signs in before the SDK instance is created and logged in below, so that login finds
        // this account.
        LocalAccounts.signIn(APP);
        LGCoreLiteAPIFactory.createInstance(activity, "lg1", "HIGH", "REAL", new LGCoreLiteListener() {
            @Override public void onLoginResult(LGLoginState state, LGLoginData data, LGErrorResponse error) {}
            @Override public void onRetryLogin() {}
        });
        // With this login in place, queries and shares in the tests run as a signed-in member
        // unless a test signs in again.
        LGCoreLiteAPIFactory.getInstance().login(activity);
    }

    @Test
    public void myAccountIsTheSignedInLineMember() throws Exception {
        uni.ntQueryMyAccount();
        assertEquals(LocalAccounts.accountId(APP), new JSONObject(results.get(0)).getString("accountId"));
        // The plug-in stores the same account JSON in NT_LINE_PROFILE_MESSAGE and sets
        // NT_LINE_ERROR_CODE to 0 on success. The default of -1 tells an unset property apart from
        // 0.
        assertEquals(results.get(0), uni.getPropStr("NT_LINE_PROFILE_MESSAGE"));
        assertEquals(0, uni.getPropInt("NT_LINE_ERROR_CODE", -1));
    }

    @Test
    public void friendQueriesReportTheirListsAndResetTheTotals() {
        // Both totals are seeded with 5 so the test can show that a query with no friends resets
        // them to 0 rather than leaving them alone.
        uni.setPropInt("NT_QUERY_FRIENDS_TOTAL", 5);
        uni.setPropInt("NT_QUERY_FRIENDS_IN_GAME_TOTAL", 5);
        uni.ntQueryFriendList();
        uni.ntQueryFriendListInGame();
        assertEquals(Arrays.asList("friends []", "in game []"), results);
        assertEquals(0, uni.getPropInt("NT_QUERY_FRIENDS_TOTAL", -1));
        assertEquals(0, uni.getPropInt("NT_QUERY_FRIENDS_IN_GAME_TOTAL", -1));

        // Three LINE friends, two of them in the game: a first page of two, and the friends in the game.
        results.clear();
        LGCoreLiteAPI.addFriend("lg1", "m1", "Aki", "https://pic/1", true);
        LGCoreLiteAPI.addFriend("lg1", "m2", "Ben", "https://pic/2", false);
        LGCoreLiteAPI.addFriend("lg1", "m3", "Cho", "https://pic/3", true);
        // A page size of 2 limits the full list to m1 and m2, but NT_QUERY_FRIENDS_TOTAL still
        // reports all 3. The in-game list takes the two friends added with true, m1 and m3.
        uni.setPropInt("NT_QUERY_FRIENDS_COUNT", 2);
        uni.ntQueryFriendList();
        uni.ntQueryFriendListInGame();
        // org.json escapes each slash as \/, and List.toString joins the entries with ", ", which
        // gives the exact expected strings.
        assertEquals(Arrays.asList("friends [{\"accountId\":\"m1\",\"nickname\":\"Aki\",\"icon\":\"https:\\/\\/pic\\/1\"},"
                + " {\"accountId\":\"m2\",\"nickname\":\"Ben\",\"icon\":\"https:\\/\\/pic\\/2\"}]",
                "in game [{\"accountId\":\"m1\",\"nickname\":\"Aki\",\"icon\":\"https:\\/\\/pic\\/1\"},"
                + " {\"accountId\":\"m3\",\"nickname\":\"Cho\",\"icon\":\"https:\\/\\/pic\\/3\"}]"), results);
        assertEquals(3, uni.getPropInt("NT_QUERY_FRIENDS_TOTAL", -1));
        assertEquals(2, uni.getPropInt("NT_QUERY_FRIENDS_IN_GAME_TOTAL", -1));
    }

    /**
     * Turns each friend into its JSON string so the whole list compares as one string through
     * List.toString.
     */
    private static List<String> json(List<AccountInfo> friends) {
        List<String> list = new ArrayList<String>();
        for (AccountInfo friend : friends) {
            list.add(AccountInfo.json2Str(friend));
        }
        return list;
    }

    @Test
    public void shareSendsTheTemplateMessageToTheFriends() {
        uni.ntShare(share());
        assertEquals(Collections.singletonList("shared true"), results);
    }

    @Test
    public void anExpiredTokenFailsTheCallsWithItsCode() {
        // Signing the account in again, after setup already logged the SDK in, is what this test
        // treats as an expired token. Both the share and the account query must then fail.
        LocalAccounts.signIn(APP);
        uni.ntShare(share());
        uni.ntQueryMyAccount();
        assertEquals("shared false", results.get(0));
        // The test expects the failure code 1 in NT_LINE_ERROR_CODE, where a success leaves 0.
        assertEquals(1, uni.getPropInt("NT_LINE_ERROR_CODE", -1));
    }

    @Test
    public void openChatTermsScreenLoadsTheGatewayAndReportsItsOutcome() throws Exception {
        // With no token, the plug-in answers at once with an "invalid token" error and starts no
        // screen.
        uni.ntExtendFunc("{\"channel\":\"linegame\",\"methodId\":\"openChatTos\",\"apiDomain\":\"api.example\"}");
        assertEquals("invalid token", new JSONObject(results.remove(0)).getString("error"));

        uni.ntExtendFunc("{\"channel\":\"linegame\",\"methodId\":\"openChatTos\",\"token\":\"t1\",\"apiDomain\":\"api.example/\"}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records the started intent but does not launch the activity, so the test
        // builds the activity from that intent itself.
        UniLineOpenChatTosActivity screen = Robolectric.buildActivity(UniLineOpenChatTosActivity.class, started.intent).setup().get();
        // The frame's id is looked up by resource name, and its first child is taken to be the
        // WebView the screen added.
        ViewGroup frame = screen.findViewById(screen.getResources().getIdentifier("uni_line_open_chat_tos_frame", "id", screen.getPackageName()));
        WebView web = (WebView) frame.getChildAt(0);
        String terms = "https://api.example/open-chat-gateway/v1.0/terms";
        assertEquals(terms, shadowOf(web).getLastLoadedUrl());
        assertEquals("hyxd", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Linegame-AppId"));
        assertEquals("t1", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Linegame-UserToken"));

        // A page start at the terms URL plus /success makes the screen finish with a result. The
        // test then hands that result to UniSDK, as the platform would, to get the answer.
        shadowOf(web).getWebViewClient().onPageStarted(web, terms + "/success", null);
        assertTrue(screen.isFinishing());
        uni.handleOnActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        JSONObject answer = new JSONObject(results.get(0));
        assertEquals("t1", answer.getString("token"));
        assertTrue(answer.getBoolean("result"));
        assertEquals("success", answer.getString("msg"));
    }

    /**
     * A share to one friend with the "invite" template. The channel number 300 is the one the LINE
     * shares in these tests use.
     */
    private static ShareInfo share() {
        ShareInfo info = new ShareInfo();
        info.setShareChannel(300);
        info.setToUserList(Collections.singletonList("friend1"));
        info.setTemplateId("invite");
        return info;
    }
}
