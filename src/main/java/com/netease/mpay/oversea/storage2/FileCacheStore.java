/*
 * Keeps a byte cache in a main file plus a same-named backup file, where the base directory
 * depends on the enabled flag and the main file also sits under a package subdirectory. The
 * constructor resolves both paths through PathUtil and creates their directories. save restores
 * the main file from the backup if it is missing, rewrites the main file, and then rewrites the
 * backup only if it already exists. readCache also restores first, then returns the whole main
 * file or null. When enabled is false, every read, write and restore is skipped unless the app has
 * storage permission.
 */
package com.netease.mpay.oversea.storage2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.data.codec.ByteCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 文件缓存存储，主文件位于包名目录下，另有备份文件
 *
 */
public class FileCacheStore extends CacheBase {
    private Context context;
    private String[] packageDirs;
    private String cacheFile;
    private String backupFile;
    private String cacheName;
    private String fileName;
    private boolean enabled = false;

    public FileCacheStore(Context context, String contentKey, String fileName, boolean enabled) {
        super(contentKey);

        // An Activity is replaced by its application context, and the passed context is kept if
        // that comes back null.
        if (context instanceof Activity) {
            this.context = context.getApplicationContext();
        } else {
            this.context = context;
        }
        if (this.context == null) {
            this.context = context;
        }

        this.enabled = enabled;

        this.fileName = fileName;
        // The main and backup files share one name and differ only in directory.
        this.cacheName = this.fileName;

        // If the lookup fails, packageDirs stays null, so cacheFile and backupFile become the same
        // path. A restore then never copies, and save writes that one file twice.
        String packageName = null;
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (Exception e) {
            Logger.logError(e);
        }
        if (TextUtils.isEmpty(packageName)) {
            packageDirs = null;
        } else {
            // The single subdirectory is the encoded digest of the package name, so each package
            // gets its own folder under the shared base.
            packageDirs = new String[]{ByteCodec.encodeToString(ByteCodec.digest(packageName.getBytes()))};
        }

        // The results of mkdirs are ignored, so a directory that cannot be created only shows up
        // later as logged write errors.
        PathUtil.ensureDirectory(context, null, enabled);
        PathUtil.ensureDirectory(context, packageDirs, enabled);

        this.cacheFile = PathUtil.buildFilePath(context, packageDirs, cacheName, enabled);
        // The backup path uses no package subdirectory, so it lies directly in the base directory.
        this.backupFile = PathUtil.getFilePath(context, this.fileName, enabled);

    }

    public static class PathUtil {

        @SuppressLint("SdCardPath")
        public static String buildDirPath(@NonNull Context context, String[] packageDirs, boolean isEnabled) {
            StringBuilder builder;
            if (isEnabled) {
                File dir = context.getExternalCacheDir();
                if (dir == null || !dir.canWrite()) {
                    dir = context.getFilesDir();
                }
                builder = new StringBuilder(dir.getAbsolutePath());

            } else {

                String sdcardPath = Environment.getExternalStorageDirectory().getPath();
                if (sdcardPath == null || sdcardPath.equals("")) {
                    sdcardPath = "/sdcard";
                }
                builder = new StringBuilder(sdcardPath);
                builder.append(File.separator).append("netease").append(File.separator).append("mpay").append(File.separator).append("oversea").append(File.separator).append("preference");
            }

            builder.append(File.separator);
            if (packageDirs != null) {
                for (String pkgDir : packageDirs) {
                    builder.append(pkgDir).append(File.separator);
                }
            }

            String prefPath = builder.toString();
            return prefPath;
        }


        private static void ensureDirectory(@NonNull Context context, String[] packageDirs, boolean isEnabled) {
            String dirPath = buildDirPath(context, packageDirs, isEnabled);

            File nemdir = new File(dirPath);
            nemdir.mkdirs();
        }

        public static String getFilePath(@NonNull Context context, String fileName, boolean isEnabled) {
            return buildFilePath(context, null, fileName, isEnabled);
        }

        private static String buildFilePath(@NonNull Context context, String[] packageDirs, String fileName, boolean isEnabled) {

            // No separator is added here, because buildDirPath already ends with one.
            return new StringBuilder(buildDirPath(context, packageDirs, isEnabled)).append(fileName).toString();
        }


    }

    /**
     * The backup is refreshed only when it already exists, so save never creates a backup file
     * itself.
     */
    protected void save(byte[] data) {
        restoreFromBackup();
        writeCache(packageDirs, data);
        writeBackup(data);
    }

    // 主文件缺失而备份存在时，从备份复制恢复
    private synchronized void restoreFromBackup() {

        // When disabled, the path is on shared external storage, so the storage permission is
        // required; without it the call does nothing.
        if (!enabled && !AndroidUtils.hasStoragePermission(context)) {
            return;
        }
        try {
            File cachedFile = new File(cacheFile);
            File backup = new File(backupFile);
            // An existing main file is never replaced by the backup, even if their contents
            // differ.
            if (!cachedFile.exists() && backup.exists()) {

                cachedFile.createNewFile();
                InputStream in = null;
                OutputStream out = null;
                try {

                    in = new FileInputStream(backup);
                    out = new FileOutputStream(cachedFile);

                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies in 1024-byte chunks until read returns no more bytes.
                    while ((read = in.read(buffer)) > 0) {

                        out.write(buffer, 0, read);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }

            }
        } catch (IOException e) {
            // IO errors are logged and not rethrown, so callers cannot tell whether a restore
            // happened.
            Logger.logError(e);
        }
    }

    protected byte[] readCache() {
        if (!enabled && !AndroidUtils.hasStoragePermission(context)) {
            return null;
        }

        byte[] result = null;

        FileInputStream fis = null;
        try {
            restoreFromBackup();

            File cached = new File(cacheFile);
            if (!cached.exists()) {
                return null;
            }

            fis = new FileInputStream(cached);
            // The array is sized by available() and filled by one read call; the bytes are
            // returned as stored, with no decoding here.
            result = new byte[fis.available()];
            fis.read(result);

        } catch (Exception e) {
            // Any exception, including a failed open, makes the method return null rather than a
            // partial array.
            Logger.logError(e);
            result = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }

        }

        return result;
    }

    private void writeCache(String[] packageDirs, byte[] data) {
        writeFile(packageDirs, data, cacheFile);
    }

    private void writeFile(String[] packageDirs, byte[] data, String targetFile) {

        // A null payload leaves both files untouched.
        if (data == null) {
            return;
        }
        if (!enabled && !AndroidUtils.hasStoragePermission(context)) {
            return;
        }

        FileOutputStream fos = null;
        try {

            File file = new File(targetFile);
            // The existing file is deleted and created again before the new bytes are written.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        }
    }

    // 备份文件已存在时才同步写入
    private void writeBackup(byte[] data) {
        File backup = new File(backupFile);
        if (backup != null && backup.exists()) {
            writeFile(null, data, backupFile);
        }
    }

    /**
     * Returns the field's array itself, which is null when the package name lookup failed.
     */
    protected final String[] getPackageDirs() {
        return packageDirs;
    }
}
