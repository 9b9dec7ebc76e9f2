/*
 * Builds one process-wide bitmap of the application icon on first use, and hands the same instance
 * to every caller.
 */
package com.netease.mpay.oversea.login2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * The app's own icon as a bitmap, drawn once.
 */
public class IconCache {
    private static IconCache instance;
    private final Context context;
    private Bitmap icon;

    private IconCache(Context context) {
        // Only the application context is kept, so the static instance holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized IconCache getInstance(Context context) {
        if (instance == null) {
            instance = new IconCache(context);
        }
        return instance;
    }

    public synchronized Bitmap getIcon() {
        if (icon == null) {
            Drawable drawable = context.getApplicationInfo().loadIcon(context.getPackageManager());
            // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no size, and
            // createBitmap rejects sizes below 1, so -1 becomes 1.
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(icon));
        }
        return icon;
    }
}
