// Stand-in for Google Play services: the fused location provider, served by Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Each listener gets the fixes of the device's providers that serve its request (see LocationRequest),
 * on the looper of the thread that asked, else the main one.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix that an enabled provider has, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location last = null;
        // Play services answers from its own fused fix, but here each enabled provider's last fix
        // is compared by time, and a tie keeps the provider listed first.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (null != location && (null == last || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        android.location.LocationListener forward = listeners.get(listener);
        if (null == forward) {
            forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, forward);
        }
        LocationManager manager = manager(client);
        Looper looper = null != Looper.myLooper() ? Looper.myLooper() : Looper.getMainLooper();
        for (String provider : request.providers(manager, true)) {
            // Only the interval reaches Android here, and priority only picks providers, while
            // Play services' fused provider also uses the fastest interval.
            manager.requestLocationUpdates(provider, request.interval, 0, forward, looper);
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (null != forward) {
            manager(client).removeUpdates(forward);
        }
        return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
    }
}
