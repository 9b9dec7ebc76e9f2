// Stand-in for Google Play services: the status codes of a location settings check.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = 0;
    /** Location is off, and the user could turn it on. */
    public static final int RESOLUTION_REQUIRED = 6;
    /** The device has no provider for the request. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
