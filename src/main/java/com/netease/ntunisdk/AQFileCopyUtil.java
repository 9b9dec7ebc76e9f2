/*
 * Copies the content behind a Uri into a file of the given name in the app's external files
 * directory and returns that file's path. The package-level method opens the Uri through the
 * content resolver and hands the stream to the private copier, which replaces any existing file of
 * that name.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AQFileCopyUtil {
    static String getPathFromInputStreamUri(final Context context, final Uri uri, String fileName) {
        InputStream inputStream = null;
        String filePath = null;
        String authority = uri.getAuthority();

        // A Uri with no authority, or any failure opening or copying, yields null.
        if (authority != null) {
            try {
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                inputStream = new FileInputStream(pfd.getFileDescriptor());
                File file = createTemporalFileFrom(context, inputStream, fileName);
                filePath = file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    private static File createTemporalFileFrom(Context context, InputStream inputStream, String fileName)
            throws IOException {
        File targetFile = null;

        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];

            // The target lives under getExternalFilesDir(null), and an existing file of the same
            // name is deleted and replaced.
            targetFile = new File(context.getExternalFilesDir(null), fileName);

            if(targetFile.exists()){
                targetFile.delete();
            }

            OutputStream outputStream = new FileOutputStream(targetFile);

            // Copies in 8 KB chunks until read returns -1; a null stream skips this and returns
            // null.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return targetFile;
    }
}
