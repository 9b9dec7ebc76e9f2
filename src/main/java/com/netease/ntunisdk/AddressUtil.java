package com.netease.ntunisdk;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;

/**
 * The street address of a point, from the device's geocoder.
 */
class AddressUtil {
    /** The address lines joined by ", ", or "" when the geocoder knows none or fails. */
    static String getAddress(Context context, double latitude, double longitude) {
        StringBuilder address = new StringBuilder();
        try {
            // At most one result is asked for, and only it is read.
            List<Address> found = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (null != found && !found.isEmpty()) {
                // getMaxAddressLineIndex is -1 when there are no lines, so the loop adds nothing.
                for (int i = 0; i <= found.get(0).getMaxAddressLineIndex(); ++i) {
                    // Lines "1 Main St" and "Springfield" give "1 Main St, Springfield".
                    if (address.length() > 0) {
                        address.append(", ");
                    }
                    address.append(found.get(0).getAddressLine(i));
                }
            }
        } catch (Exception e) {
            // no geocoder service or no network: no address
        }
        return address.toString();
    }
}
