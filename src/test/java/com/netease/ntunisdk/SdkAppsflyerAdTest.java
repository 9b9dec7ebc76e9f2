/*
 * Robolectric tests that drive the SdkAppsflyerAd plugin through JSON extend-function calls and
 * check two outputs. The first is the JSON replies the plugin hands to the registered listener,
 * which collect in replies. The second is the messages logged under the AppsFlyerLib tag, read
 * back through ShadowLog. Each test begins with start, which builds the configuration, registers
 * the listener and initialises the SDK. Calls meant for the plugin then carry
 * "channel":"appsflyer".
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkAppsflyerAdTest {
    /**
     * JUnit builds a new test object for each test, so each test gets a fresh activity, which
     * SdkMgr.init receives as the SDK's context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Holds every reply string in arrival order, so replies.get(0) is the plugin's first answer.
     */
    private final List<String> replies = new ArrayList<String>();

    /**
     * props is spliced inside the config object, so it must be empty or start with a comma:
     * ",\"GP_MINOR_STATUS\":1" yields {"plugins":["SdkAppsflyerAd"],"GP_MINOR_STATUS":1}. Because
     * the listener is set before ntInit, replies sent during initialisation also land in replies.
     */
    private SdkBase start(String props) {
        SdkMgr.init(activity, "{\"plugins\":[\"SdkAppsflyerAd\"]" + props + "}");
        SdkBase uni = SdkMgr.getInst();
        uni.setExtendFuncListener(replies::add, 1);
        uni.ntInit(null);
        return uni;
    }

    /** What the AppsFlyer stand-in would have sent. */
    private static List<String> sent() {
        List<String> lines = new ArrayList<String>();
        // Keeps only the message text, in logging order, so tests can compare the whole sequence
        // as one string.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyerLib")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void generateOneLinkAnswersTheInviteLinkBuiltFromTheParameters() throws Exception {
        start("").ntExtendFunc("{\"channel\":\"appsflyer\",\"methodId\":\"generateOneLink\",\"onelinkTemplateId\":\"AbCd\","
                + "\"linkParams\":{\"deep_link_value\":\"room 7\"},\"linkCampaign\":\"spring\",\"linkChannel\":\"line\"}");
        // The space in deep_link_value appears as %20. The query runs pid, then the link params,
        // then c, then af_channel.
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals(200, reply.getInt("onelinkCbCode"));
        assertEquals("https://app.onelink.me/AbCd?pid=af_app_invites&deep_link_value=room%207&c=spring&af_channel=line",
                reply.getString("onelink"));
    }

    @Test
    public void sharingFilterTakesCommaSeparatedPartners() {
        SdkBase uni = start("");
        uni.ntExtendFunc("{\"channel\":\"appsflyer\",\"methodId\":\"setSharingFilterForPartners\",\"partners\":\"p1,p2\"}");
        // Two calls give two log entries: "p1,p2" splits at the comma into two partners, while
        // "p3" stays a one-element list.
        uni.ntExtendFunc("{\"channel\":\"appsflyer\",\"methodId\":\"setSharingFilterForPartners\",\"partners\":\"p3\"}");
        assertEquals("[sharing filter: [p1, p2], sharing filter: [p3]]", sent().toString());
    }

    @Test
    public void purchaseValidationAnswersTheFailure() throws Exception {
        start("").ntExtendFunc("{\"channel\":\"appsflyer\",\"methodId\":\"validateAndLogInAppPurchase\",\"publicKey\":\"k\","
                + "\"signature\":\"s\",\"originalJson\":\"{}\",\"price\":\"0.99\",\"currency\":\"USD\",\"additionalParameters\":{\"level\":3}}");
        // Validation of these inputs fails, so the reply carries errCode -1. The log line records
        // price, currency and the additional parameters next to the not-validated outcome.
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals(-1, reply.getInt("errCode"));
        assertEquals("[purchase 0.99 USD {level=3}: not validated]", sent().toString());
    }

    @Test
    public void disableAccessDataRestrictsAppsFlyerOnce() {
        SdkBase uni = start("");
        uni.ntExtendFunc("{\"channel\":\"appsflyer\",\"methodId\":\"disableAccessData\"}");
        // The repeated call logs nothing, so the restriction is applied at most once. By default
        // only the advertising IDs are disabled, not anonymised.
        uni.ntExtendFunc("{\"channel\":\"appsflyer\",\"methodId\":\"disableAccessData\"}");
        assertEquals(1, sent().size());
        assertTrue(sent().get(0), sent().get(0).contains("advertisingIdsDisabled=true anonymized=false"));
    }

    @Test
    public void gameLoginSuccessRestrictsAGooglePlayMinorWhenTheConfigSaysSo() {
        SdkBase uni = start(",\"DISABLE_ACCESS_DATA\":1,\"GP_MINOR_STATUS\":1");
        // With DISABLE_ACCESS_DATA and GP_MINOR_STATUS both 1, the login success alone writes the
        // single entry, this time with anonymized=true. The later disableAccessData call adds no
        // second entry.
        uni.ntGameLoginSuccess();
        uni.ntExtendFunc("{\"channel\":\"appsflyer\",\"methodId\":\"disableAccessData\"}");
        assertEquals(1, sent().size());
        assertTrue(sent().get(0), sent().get(0).contains("advertisingIdsDisabled=true anonymized=true"));
    }

    @Test
    public void consentFromTheGameAndFromTheConsentPlatformStartAppsFlyerWithIt() {
        SdkBase uni = start("");
        uni.ntExtendFunc("{\"channel\":\"appsflyer\",\"methodId\":\"setConsentData\",\"isUserSubjectToGDPR\":true,"
                + "\"hasConsentForDataUsage\":true,\"hasConsentForAdsPersonalization\":false}");
        assertTrue(sent().get(0), sent().get(0).endsWith("consent=gdpr=true dataUsage=true adsPersonalization=false"));
        // This call carries no channel yet still reaches the plugin, and the second log entry
        // carries tcf=true.
        uni.ntExtendFunc("{\"methodId\":\"cmpOnUpdateConsent\"}");
        assertTrue(sent().get(1), sent().get(1).contains("tcf=true"));
    }

    @Test
    public void callsWithoutTheChannelAreRefusedAndUnknownMethodsAnswered() throws Exception {
        SdkBase uni = start("");
        // Without the channel field, neither call produces a reply or a log line.
        uni.ntExtendFunc("{\"methodId\":\"generateOneLink\",\"onelinkTemplateId\":\"AbCd\"}");
        uni.ntExtendFunc("{\"methodId\":\"disableAccessData\"}");
        assertEquals(Collections.emptyList(), replies);
        assertEquals(Collections.emptyList(), sent());

        // An unknown methodId sent with the channel is still answered, with respCode 1.
        uni.ntExtendFunc("{\"channel\":\"appsflyer\",\"methodId\":\"logEvent\"}");
        assertEquals(1, new JSONObject(replies.get(0)).getInt("respCode"));
    }
}
