package com.netease.mpay.oversea.common.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.http.HttpClient;
import com.netease.mpay.oversea.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Icons from the server's config, fetched once and kept in the cache folder, per game.
 */
public class IconLoader {
    /**
     * There is one folder per key. The file name is the MD5 of the URL's bytes as 32 hex
     * characters, so each URL maps to exactly one file.
     */
    private static File file(Context context, String key, String url) {
        return new File(new File(context.getCacheDir(), "mpay_icons_" + key), ByteCodec.toHex(ByteCodec.digest(url.getBytes())));
    }

    /**
     * Fetches the icon unless it is cached; call off the main thread. False when it could not be
     * had.
     */
    public static boolean load(Context context, String key, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        File file = file(context, key, url);
        // Any existing file counts as cached and is never refetched, so a new icon at the same URL
        // is not picked up.
        if (file.exists()) {
            return true;
        }
        try {
            HttpClient.Response response = HttpClient.request(0, url, new HashMap<String, String>(), null, null, 10000, 10000);
            if (response.statusCode != 200 || response.body == null) {
                return false;
            }
            // Creates the key's folder on first use.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(response.body);
            out.close();
            return true;
        } catch (Exception e) {
            Logger.logError(e);
            return false;
        }
    }

    /**
     * The cached icon scaled to the given size; null when it is not cached.
     */
    public static Bitmap loadBitmap(Context context, String key, String url, int width, int height) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file(context, key, url).getAbsolutePath());
        // A missing or undecodable file gives null from decodeFile, and that null is passed on.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
