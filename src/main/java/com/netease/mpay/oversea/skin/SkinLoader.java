/*
 * Builds two SkinBundles on construction: a host bundle from the calling Context, and a skin
 * bundle backed by a separate AssetManager pointed at the skin APK. A bare file name is treated as
 * an asset and first copied into the app's private "skin" directory, while a path with a parent
 * directory is used in place. The skin bundle is filled only after SkinArchiveVerifier accepts the
 * file, and any failure leaves getSkinBundle returning null while the host bundle stays populated.
 */
package com.netease.mpay.oversea.skin;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.netease.mpay.oversea.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

class SkinLoader {
    private SkinBundle skinBundle;
    private SkinBundle hostBundle;
    SkinLoader(Context ctx, String skinPath){
        try{
            skinBundle = new SkinBundle();
            hostBundle = new SkinBundle();
            skinBundle.path = skinPath;
            hostBundle.path = skinPath;
            hostBundle.resources = ctx.getResources();
            hostBundle.theme = ctx.getTheme();
            hostBundle.assets = ctx.getAssets();

            loadSkin(ctx, skinPath);
        }catch (Exception e){
            skinBundle = null;
        }
    }

    private Resources createResources(Context ctx, AssetManager assetMgr){
        Resources superRes = ctx.getResources();
        // The skin Resources reuse the host's display metrics and configuration, so dimensions and
        // qualifiers resolve as they do for the host.
        Resources skinRes = new Resources(assetMgr, superRes.getDisplayMetrics(),
                superRes.getConfiguration());
        return skinRes;
    }

    private void loadSkin(Context ctx, String skinPath) {
        File original = new File(skinPath);
        String name = original.getName();
        File skinDir  = ctx.getDir("skin", Context.MODE_PRIVATE);
        String fileName = skinDir.getPath() + File.separator + name;
        String dstPath;
        try{
            // getParent is null only for a name without a separator, such as "skin.apk", which is
            // read from assets; "/data/x/skin.apk" has a parent and must already exist on disk.
            if(original.getParent() == null){
                copyAssetToFile(ctx, fileName, skinPath);
                dstPath = fileName;
            }else{
                if(original.exists()){
                    dstPath = skinPath;
                }else{
                    throw new IOException("file not exist!!");
                }
            }
            SkinArchiveVerifier verifier = new SkinArchiveVerifier(ctx, dstPath);
            if(!verifier.isValidSkin(dstPath)){
                skinBundle = null;
            }else{
                AssetManager am = createAssetManager(ctx, dstPath);
                skinBundle.resources = createResources(ctx, am);
                skinBundle.packageName = verifier.getPackageName();
                skinBundle.assets = am;
                // The skin theme starts out holding a copy of the host theme's attributes.
                skinBundle.theme = skinBundle.resources.newTheme();
                skinBundle.theme.setTo(hostBundle.theme);
            }
        }catch (Exception e){
            skinBundle = null;
        }
    }

    private void copyAssetToFile(Context ctx, String tarPath, String filePath) throws IOException{
        if(tarPath == null){
            throw new IOException("file path is null");
        }
        InputStream in = ctx.getAssets().open(filePath);
        FileOutputStream out = new FileOutputStream(tarPath);
        byte[] buffer = new byte[1024];
        int readBytes = 0;
        // Copies chunks until read returns 0 or -1.
        while((readBytes = in.read(buffer)) > 0){
            out.write(buffer, 0, readBytes);
        }
        out.flush();
        in.close();
        out.close();
    }

    /**
     * The AssetManager is built through its no-argument constructor and addAssetPath by
     * reflection, since neither is in the public SDK. If reflection fails, the host's own assets
     * are returned, and the skin then resolves against host resources.
     */
    private AssetManager createAssetManager(Context ctx, String path){
        AssetManager result = null;
        if(path == null){
            result = ctx.getAssets();
        }else{
            try{
                result = AssetManager.class.newInstance();
                Method assertManagerMethod = result.getClass().getMethod("addAssetPath", String.class);
                assertManagerMethod.invoke(result, path);
            }catch(Exception e){
                Logger.logError(e);
                result = ctx.getAssets();
            }
        }
        return result;
    }

    SkinBundle getSkinBundle(){
        return skinBundle;
    }

    SkinBundle getHostBundle(){
        return hostBundle;
    }
}
