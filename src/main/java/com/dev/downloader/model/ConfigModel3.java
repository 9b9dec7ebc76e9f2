package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.constant.Version;
import com.dev.downloader.io.OrbitClient;
import com.dev.downloader.utils.LogUtil;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The config that downloadinit fetches from its "url": a JSON object of options, applied as
 * downloadsetoptions would apply them. When it can't be had the options in force stay.
 */
public class ConfigModel3 {

    private static final String TAG = "ConfigModel3";

    /**
     * True when a config was named but could not be fetched or applied.
     */
    public boolean useDefault = false;

    /**
     * Null when the request names no config to fetch.
     */
    public static ConfigModel3 createAndFetch(JSONObject request) {
        String url = request.optString("url");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String client = request.optString("client", "default");
        ConfigModel3 model = new ConfigModel3();
        Request get = new Request.Builder().url(url).header("User-Agent", Version.UA).build();
        // try-with-resources closes the response on every path, including the thrown status.
        try (Response response = OrbitClient.get(client).newCall(get).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("http " + response.code());
            }
            GlobalOptions.set(client, new JSONObject(response.body().string()));
        } catch (Exception e) {
            LogUtil.w(TAG, "config from " + url + " failed: " + e);
            model.useDefault = true;
        }
        return model;
    }
}
