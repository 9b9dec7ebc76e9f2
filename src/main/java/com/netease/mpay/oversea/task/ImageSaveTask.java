package com.netease.mpay.oversea.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.netease.mpay.oversea.util.Logger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Draws an image off the main thread, saves it as a PNG and tells the media scanner.
 */
public class ImageSaveTask extends Thread {
    private final Context context;
    private final String path;
    private final ImageProvider provider;

    public ImageSaveTask(Context context, String path, ImageProvider provider) {
        this.context = context.getApplicationContext();
        this.path = path;
        this.provider = provider;
    }

    /**
     * Where a saved image with this name goes: the camera folder of DCIM.
     */
    public static String getFilePath(String fileName) {
        // The DCIM camera folder on shared storage. The name is used as given.
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), fileName).getAbsolutePath();
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = provider.getBitmap();
            File file = new File(path);
            // Creates missing folders, since the camera folder may not exist yet.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Tells the media scanner so that the gallery lists the new file.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            // Failures are only logged; the caller gets no result.
            Logger.logError(e);
        }
    }
}
