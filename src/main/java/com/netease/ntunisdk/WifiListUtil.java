package com.netease.ntunisdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Wi-Fi access points the device last saw, as a JSON array of {bssid, ssid, level}.
 */
class WifiListUtil {
    /**
     * Empty until the first acquire. getArray hands out this array itself, so a caller's changes
     * show to every later caller.
     */
    private static JSONArray sArray = new JSONArray();

    /** Reads the device's latest scan results now, keeps them, and returns them. */
    static synchronized JSONArray acquireSingleWifiList(Context context) {
        JSONArray array = new JSONArray();
        // The application context keeps the manager from holding an activity.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = wifi.getScanResults();
        try {
            for (ScanResult result : null == results ? Collections.<ScanResult>emptyList() : results) {
                JSONObject item = new JSONObject();
                item.put("bssid", result.BSSID);
                item.put("ssid", result.SSID);
                item.put("level", result.level);
                array.put(item);
            }
        } catch (JSONException e) {
            // an item that JSON can't hold ends the list
        }
        // Replaced even when the loop stopped early, so a partial list is kept and returned.
        sArray = array;
        return array;
    }

    /** The list the last acquireSingleWifiList read. */
    static synchronized JSONArray getArray() {
        return sArray;
    }
}
