// Stand-in for Google Play services: how often and how exactly to locate the device.
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in serves a request from the device's own providers: high accuracy from all of them, the
 * other priorities from all but GPS.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    long interval = 3600000;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Android's providers never update faster than the interval, so there is nothing to set. */
    public LocationRequest setFastestInterval(long millis) {
        // Dropped here, while Play services keeps it to cap how fast fixes arrive.
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The device's providers that serve this request, only the enabled ones if enabledOnly. */
    List<String> providers(LocationManager manager, boolean enabledOnly) {
        List<String> result = new ArrayList<>();
        for (String provider : manager.getProviders(enabledOnly)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)
                    && (priority == PRIORITY_HIGH_ACCURACY || !LocationManager.GPS_PROVIDER.equals(provider))) {
                result.add(provider);
            }
        }
        return result;
    }
}
