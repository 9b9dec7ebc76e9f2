// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): creates the channel plug-ins that the app's config
// asset (assets/ntunisdk_config) names and gives the game the main one.
//
// The config is one JSON object: "plugins" lists class names in com.netease.ntunisdk; every other key is a
// property of the main channel (APPID, JF_GAMEID, DEBUG_MODE, ...), which the second channels read through it.
// The main channel is the first plug-in without INNER_MODE_SECOND_CHANNEL, else the first one named.
// A system property ntunisdk.<KEY> sets that key over the config (the start points DOMAIN at the mpay server
// stand-in so).
package com.netease.ntunisdk.base;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkMgr {
    private static SdkBase inst;

    public static SdkBase getInst() {
        return inst;
    }

    public static void init(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("ntunisdk_config");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            init(ctx, out.toString("UTF-8"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("no assets/ntunisdk_config", e);
        }
    }

    /** Starts UniSDK with the given config instead of the shipped one (tests use it). */
    public static void init(Context ctx, String config) {
        try {
            JSONObject cfg = new JSONObject(config);
            JSONArray names = cfg.getJSONArray("plugins");
            List<SdkBase> plugins = new ArrayList<SdkBase>();
            SdkBase main = null;
            for (int i = 0; i < names.length(); i++) {
                SdkBase plugin = (SdkBase) Class.forName("com.netease.ntunisdk." + names.getString(i))
                        .getConstructor(Context.class).newInstance(ctx);
                plugins.add(plugin);
                if (main == null && !plugin.hasFeature("INNER_MODE_SECOND_CHANNEL")) {
                    main = plugin;
                }
            }
            if (main == null) {
                main = plugins.get(0);
            }
            for (Iterator<String> keys = cfg.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("plugins")) {
                    main.setPropStr(key, cfg.getString(key));
                }
            }
            for (String name : System.getProperties().stringPropertyNames()) {
                if (name.startsWith("ntunisdk.")) {
                    main.setPropStr(name.substring("ntunisdk.".length()), System.getProperty(name));
                }
            }
            boolean debug = main.getPropInt("DEBUG_MODE", 0) == 1;
            for (SdkBase plugin : plugins) {
                if (plugin != main) {
                    main.addSecondChannel(plugin);
                }
                plugin.setDebugMode(debug);
            }
            inst = main;
        } catch (Exception e) {
            throw new IllegalStateException("bad UniSDK config", e);
        }
    }
}
