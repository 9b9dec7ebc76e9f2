/*
 * Converts JSON object text into maps and Bundles. Text that does not parse becomes an empty
 * result rather than an error. Each conversion copies only the top-level keys.
 */
package com.netease.advertSdk.base;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Only object text counts, so array text such as "[1]" gives false.
     */
    public static boolean isJson(String str) {
        if (str == null) {
            return false;
        }
        try {
            new JSONObject(str);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Numbers become doubles and booleans stay booleans; every other value is put as its text. */
    public static Bundle jsonStringToBundle(String json) {
        Bundle bundle = new Bundle();
        // Unparsable text gives null here, so the result is an empty bundle; a nested object or
        // array is stored as its JSON text.
        for (Map.Entry<String, Object> entry : jsonToMap(toJson(json)).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number) {
                // An int 5 is stored as 5.0.
                bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                // JSON null becomes the text "null".
                bundle.putString(entry.getKey(), String.valueOf(value));
            }
        }
        return bundle;
    }

    /** A null object gives an empty map. */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // opt keeps the parsed type: Integer, Boolean, String, nested JSONObject or
                // JSONArray, or JSONObject.NULL.
                map.put(key, json.opt(key));
            }
        }
        return map;
    }

    public static Map<String, String> obj2str(Map<String, Object> map) {
        Map<String, String> strMap = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A null value becomes "null".
            strMap.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return strMap;
    }

    private static JSONObject toJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }
}
