// Stand-in for Google Play services: checks that the device's location settings serve a request.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    /**
     * SUCCESS when an enabled provider serves each request; else RESOLUTION_REQUIRED when the device
     * has such a provider, switched off, and SETTINGS_CHANGE_UNAVAILABLE when it has none.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest settings) {
        LocationManager manager = FusedLocationProviderApi.manager(client);
        int code = LocationSettingsStatusCodes.SUCCESS;
        for (LocationRequest request : settings.requests) {
            if (request.providers(manager, false).isEmpty()) {
                code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
            } else if (request.providers(manager, true).isEmpty() && code == LocationSettingsStatusCodes.SUCCESS) {
                code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
