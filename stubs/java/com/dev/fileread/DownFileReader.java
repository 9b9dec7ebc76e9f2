// Stand-in for the "Orbit" download test tool (com.dev.fileread) that the download channel (SdkDownload)
// drives: at start it copies the tool's files from assets/fileread into the app's files folder, and on the
// game's "testOrbitV3" command it lists what that folder holds.
package com.dev.fileread;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownFileReader {
    private static final String DIR = "fileread";

    public static void copy(Context ctx) {
        AssetManager assets = ctx.getAssets();
        File dir = new File(ctx.getFilesDir(), DIR);
        try {
            String[] names = assets.list(DIR);
            dir.mkdirs();
            byte[] buffer = new byte[8192];
            for (String name : names) {
                InputStream in = assets.open(DIR + "/" + name);
                OutputStream out = new FileOutputStream(new File(dir, name));
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
            android.util.Log.w("DownFileReader", "copy failed: " + e);
        }
    }

    /** Shows the files of the given folder, or of the copied one when it is null. */
    public static void show(Context ctx, String path) {
        File dir = path == null ? new File(ctx.getFilesDir(), DIR) : new File(path);
        StringBuilder text = new StringBuilder(dir.getPath());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                text.append('\n').append(f.getName()).append("  ").append(f.length()).append(" B");
            }
        }
        new AlertDialog.Builder(ctx).setTitle("testOrbitV3").setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
