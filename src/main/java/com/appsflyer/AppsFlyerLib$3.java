/*
 * Callback that copies each incoming key and value into the map it holds, saves that map as JSON
 * through the weakly held context, and then hands the map on through access$4100. On an error
 * string, the map is saved and the error is passed to onAttributionFailure, but only when the
 * static field ˏॱ is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d {
    
    private AppsFlyerLib ˋ;
    
    private Map ˎ;
    
    private WeakReference ॱ;
    
    AppsFlyerLib$3(AppsFlyerLib lib, Map data, WeakReference contextReference) {
        ˋ = lib;
        ˎ = data;
        ॱ = contextReference;
    }
    
    @Override
    public final void ˋ(Map<String, String> data) {
        Iterator iterator = data.keySet().iterator();
        while (iterator.hasNext()) {
            String key = ((String)iterator.next());
            ˎ.put(key, data.get(key));
        }
        ˏ(ˎ);
        AppsFlyerLib.access$4100(ˎ);
        return;
    }
    
    @Override
    public final void ˊ(String error) {
        if (AppsFlyerLib.ˏॱ != null) {
            ˏ(ˎ);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }
        return;
    }
    
    // Saves the attribution data as JSON under "deeplinkAttribution"
    private void ˏ(Map<String, String> data) {
        // The context is held weakly, so nothing is saved once it has been collected.
        if (ॱ.get() != null) {
            AppsFlyerLib.access$5400(((Context)ॱ.get()), "deeplinkAttribution", new JSONObject(data).toString());
        }
        return;
    }
}
