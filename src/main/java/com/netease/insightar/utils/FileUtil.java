/*
 * Copies bundled assets into the app's external files directory, mirroring the asset tree:
 * copyAssetsToApplicationDir walks directories recursively and copyAssetFile streams each file in
 * 1 KB chunks. Errors are logged rather than thrown.
 */
package com.netease.insightar.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * com.netease.insightar.utils.FileUtil
 * <p>InsightAR项目
 * 负责将assets中的资源复制到应用的外部存储目录
 */
public class FileUtil {
    /**
     * 将某个assets中的文件保存到外部存储的文件里
     * <p>以.jpg结尾的文件保存时去掉该后缀</p>
     *
     * @param context       上下文
     * @param fromAssetPath 保存文件的原文件名
     */
    private static void copyAssetFile(Context context, String fromAssetPath) {
        AssetManager assetManager = context.getAssets();

        String toPath = null;

        try {
            InputStream in = assetManager.open(fromAssetPath);
            // A trailing .jpg is cut by its four characters, e.g. "models/a.dat.jpg" is stored as
            // "models/a.dat"; other names keep their path unchanged.
            if (fromAssetPath.endsWith(".jpg"))
                toPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + fromAssetPath.substring(0, fromAssetPath.length() - 4);
            else
                toPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + fromAssetPath;

            OutputStream out = new FileOutputStream(toPath);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            // Failures are only logged, so a missing asset or an unwritable target yields no file
            // while copyAssetsToApplicationDir still returns true.
            Log.e("tag", "Exception in copyFile() of " + toPath);
            Log.e("tag", "Exception in copyFile() " + e.toString());
        }
    }

    /**
     * 将assets下的文件全部复制到应用外部存储目录下
     *
     * @param context 上下文
     * @param path    assets中的路径
     * @return 是否
     */
    public static boolean copyAssetsToApplicationDir(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        String[] files;
        try {
            files = assetManager.list(path);
            if (files.length == 0)  // 判断是空文件夹还是单文件(此处单文件可不必存在)
            {
                // An entry with no listed children is copied as a file under its own path.
                copyAssetFile(context, path);
            } else {
                String fullPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + path;
                File dir = new File(fullPath);
                // images、sounds、webkit目录既不创建也不递归复制
                if (!dir.exists() && !(path.startsWith("images") || path.startsWith("sounds") || path.startsWith("webkit"))) {
                    if (!dir.mkdirs())      // 如果创建文件夹失败
                    {
                        Log.i("tag", "could not create dir " + fullPath);
                    }
                }
                for (int i = 0; i < files.length; i++) {
                    String fileName = files[i];
                    // With the root path "" child names are used as they are, giving "models"
                    // rather than "/models".
                    if (!path.equals("")) {
                        fileName = path + "/" + files[i];
                    } else {
                        fileName = files[i];
                    }
                    // The prefix test is on the parent path: a root child "images" is still
                    // visited, but that call neither creates its directory nor recurses, so
                    // nothing beneath it is copied.
                    if (!path.startsWith("images") && !path.startsWith("sounds") && !path.startsWith("webkit")) {
                        // The recursive call's result is ignored; false is returned only when
                        // listing this path throws IOException.
                        copyAssetsToApplicationDir(context, fileName);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("tag", "I/O Exception", e);
            return false;
        }
        return true;
    }

}
