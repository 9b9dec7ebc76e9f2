/*
 * Starts SdkFacebook with a Robolectric activity and logs two events, one with a JSON parameter
 * string and no Bundle, the other with the value "2" and a Bundle. It then reads the messages
 * logged under the tag AppEventsLogger and checks them in order: the app activation first, then
 * each event with its value as a number and its parameters.
 */
package com.netease.advertSdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Nothing in the app starts SdkFacebook, so it is tried as its own API. */
@RunWith(RobolectricTestRunner.class)
public class SdkFacebookTest {

    @Test
    public void initActivatesTheAppAndLogEventSendsValueAndParameters() {
        SdkFacebook.init(Robolectric.buildActivity(Activity.class).setup().get());
        // The expected log shows FB_VALUE2SUM taken out of the parameters as the event value 9.5,
        // with only item=a left in the Bundle.
        SdkFacebook.logEvent("fb_mobile_tutorial_completion", "{\"FB_VALUE2SUM\":9.5,\"item\":\"a\"}", null);
        Bundle parameters = new Bundle();
        parameters.putString("item", "b");
        // The value string "2" shows up in the log as 2.0.
        SdkFacebook.logEvent("fb_mobile_add_to_cart", "2", parameters);

        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEventsLogger")) {
            sent.add(item.msg);
        }
        assertEquals("[activated_app com.netease.hyxd, fb_mobile_tutorial_completion 9.5 Bundle[{item=a}],"
                + " fb_mobile_add_to_cart 2.0 Bundle[{item=b}]]", sent.toString());
    }
}
