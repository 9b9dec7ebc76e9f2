/*
 * Shows a job's progress as one notification whose id is the hash of the orbit id, so each update
 * and the final state replace the same entry. ready must return true before update or finish is
 * called, since both use the manager directly. update posts at most once per interval
 * milliseconds.
 */
package com.dev.downloader.plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dev.downloader.utils.ContextRef;

/**
 * A job's progress in the notification bar.
 */
public class NotificationProgress {

    private static final String CHANNEL = "orbit_download";

    private final int id;
    private final long interval;
    private final Context context;
    private final NotificationManager manager;
    private long pre = 0;

    public NotificationProgress(String orbitId, long interval) {
        this.id = orbitId.hashCode();
        this.interval = interval;
        this.context = ContextRef.getInstance(null).get();
        this.manager = null == context ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean ready() {
        if (null == manager) {
            return false;
        }
        // Notification channels exist from API 26 on. The channel is made once, and its low
        // importance keeps it silent.
        if (Build.VERSION.SDK_INT >= 26 && null == manager.getNotificationChannel(CHANNEL)) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        return true;
    }

    public void update(long bytes, long size) {
        long now = System.currentTimeMillis();
        // pre starts at 0, so the first update always posts.
        if (now - pre < interval) {
            return;
        }
        pre = now;
        // A size of 0 or less shows an indeterminate bar at 0%. For example, 250 of 1000 bytes
        // shows 25%.
        int percent = size > 0 ? (int) (bytes * 100 / size) : 0;
        manager.notify(id, builder(android.R.drawable.stat_sys_download, "Downloading " + percent + "%")
                .setProgress(100, percent, size <= 0).build());
    }

    public void finish(boolean success) {
        manager.notify(id, builder(android.R.drawable.stat_sys_download_done, success ? "Download complete" : "Download failed")
                .setAutoCancel(true).build());
    }

    private NotificationCompat.Builder builder(int icon, String text) {
        return new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text).setOnlyAlertOnce(true);
    }
}
