// Stand-in for the Facebook SDK: the names of the app events the app logs.
package com.facebook.appevents;

public final class AppEventsConstants {
    /**
     * These names differ from the Facebook SDK's own event and parameter names, which begin with
     * "fb_".
     */
    public static final String EVENT_PARAM_LEVEL = "level";
    public static final String EVENT_NAME_ACHIEVED_LEVEL = "achieved_level";
    public static final String EVENT_NAME_ACTIVATED_APP = "activated_app";
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "completed_registration";
    public static final String EVENT_NAME_PURCHASED = "purchased";

    private AppEventsConstants() {
    }
}
