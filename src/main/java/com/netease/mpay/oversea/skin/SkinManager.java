/*
 * A process-wide singleton that loads a skin APK on a background thread, then sends layout
 * inflation and resource lookups to it. loadSkin starts a SkinLoadTask whose callback stores the
 * skin and host bundles and sets loaded and loadFinished. isSkinActive gates every redirect:
 * SdkManager must have an extra param, the top of the mode stack (if any) must be true, loaded
 * must be set, and both bundles must be complete. pushSkinMode and popSkinMode switch skin lookups
 * off or on for a nested scope, and reset clears bundles, flags and the stack so that loadSkin can
 * run again.
 */
package com.netease.mpay.oversea.skin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.channel.SdkManager;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class SkinManager {
    private static SkinManager instance = null;
    /**
     * Set only when a load produced both bundles. inflateLayout clears it if inflating from the
     * skin throws, which keeps the skin off until reset and a new load.
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Once true, loadSkin reports null at once to later callers until reset.
     */
    private AtomicBoolean loadFinished = new AtomicBoolean(false);

    private SkinBundle skinBundle;
    private SkinBundle hostBundle;
    /**
     * An empty stack means no override applies.
     */
    private Stack<Boolean> modeStack = new Stack<Boolean>();
    private SkinManager(){

    }

    public static synchronized SkinManager getInstance(){
        if(instance == null){
            instance = new SkinManager();
        }
        return instance;
    }

    private Resources getHostResources(){
        return hostBundle.resources;
    }

    /**
     * Maps a host resource id to the skin resource with the same entry name and type; for example,
     * host layout "login" maps to the skin's layout "login". getIdentifier returns 0 when the skin
     * has no such resource.
     */
    public int mapResourceId(int id){
        Logger.log(String.format("origin id:%x", id));
        Logger.log("hasReady:" + loaded.get());
        int result;
        if(isSkinActive()){
            String name = hostBundle.resources.getResourceEntryName(id);
            String type = hostBundle.resources.getResourceTypeName(id);
            result =  skinBundle.resources.getIdentifier(name, type, skinBundle.packageName);
            Logger.log(String.format("name: %s, origin id:%x, real id:%x", name, id, result));
        }else{
            result = id;
        }
        return result;
    }

    /**
     * While a skin is active this returns the host bundle's Resources, not the skin's; otherwise
     * it returns the activity's own Resources.
     */
    public Resources getResources(Activity ctx){
        if(isSkinActive()){
            return hostBundle.resources;
        }else{
            return ctx.getResources();
        }
    }

    /**
     * 自定义样式优先
     */
    public View inflateLayout(Activity ctx, int resource, @Nullable ViewGroup root, boolean attachToRoot){
        View result;
        LayoutInflater inflater = LayoutInflater.from(ctx);
        if(isSkinActive()){
            XmlResourceParser parser = null;
            try{
                int realId = SkinManager.getInstance().mapResourceId(resource);
                // A zero id means the skin lacks this layout, so the host layout is parsed
                // instead.
                if(realId == 0){
                    parser = SkinManager.getInstance().getHostResources().getLayout(resource);
                }else{
                    parser = SkinManager.getInstance().getSkinResources().getLayout(realId);
                }
                result = inflater.inflate(parser, root, attachToRoot);
            }catch (Exception e){
                // A failure during skin inflation turns the skin off and retries with the plain
                // resource id.
                loaded.set(false);
                result = inflater.inflate(resource, root, attachToRoot);
            }finally {
                if(parser != null){
                    parser.close();
                }
            }
        }else{
            result = inflater.inflate(resource, root, attachToRoot);
        }
        return result;
    }

    /**
     * The listener gets null at once when ctx is null, there is no extra param, or a load has
     * already finished. It gets the current skinBundle at once when the path is empty or a skin is
     * already active. Otherwise it is called later, on the loader thread.
     */
    public void loadSkin(Context ctx, SkinResultListener listener){
        if(ctx == null
                || !SdkManager.getInstance().hasExtraParam()
                || loadFinished.get()){
            if(listener != null){
                listener.onResult(null);
            }
            return;
        }

        String skinPath = SdkManager.getSettings().extraParam;
        if(!TextUtils.isEmpty(skinPath) && !isSkinActive()){
            Thread task = new Thread(new SkinLoadTask(ctx, skinPath, new SkinLoadCallback(){
                @Override
                public synchronized void onSkinLoaded(SkinBundle skin,SkinBundle host ) {
                    loadFinished.set(true);
                    // A null skin means verification or loading failed, which leaves any earlier
                    // bundles in place.
                    if(skin != null && host != null){
                        SkinManager.this.loaded.set(true);
                        SkinManager.this.skinBundle = skin;
                        SkinManager.this.hostBundle = host;
                   }else{
                        SkinManager.this.loaded.set(false);
                    }
                    if(listener != null){
                        listener.onResult(skin);
                    }
                }
            }));
            task.start();
        }else{
            if(listener != null){
                listener.onResult(skinBundle);
            }
        }
    }

    public synchronized void pushSkinMode(boolean skinFirst){
        modeStack.push(skinFirst);
    }

    public synchronized boolean                   popSkinMode(){
        // Popping an empty stack returns false instead of throwing.
        return modeStack.empty() ? false : modeStack.pop();
    }

    public void reset(){
        if(skinBundle != null){
            skinBundle.release();
        }
        if(hostBundle != null){
            hostBundle.release();
        }
        skinBundle = null;
        hostBundle = null;
        loaded.set(false);
        loadFinished.set(false);
        // A fresh stack discards any modes still pushed.
        modeStack = new Stack<Boolean>();
    }

    public Resources getSkinResources(){
        if(isSkinActive()){
            return skinBundle.resources;
        }else{
            return null;
        }
    }

    public boolean isLoadFinished(){
        return loadFinished.get();
    }

    public boolean isSkinActive(){
        boolean result = SdkManager.getInstance().hasExtraParam();
        if(! result){
            return result;
        }
        // A pushed false turns skin lookups off until it is popped; a pushed true leaves the
        // decision to the other conditions.
        if(!modeStack.empty()){
            result &= modeStack.peek();
        }
        return result
                && loaded.get()
                && hostBundle != null
                && hostBundle.isComplete()
                && skinBundle != null
                && skinBundle.isComplete();
    }

    private static class SkinLoadTask implements Runnable{
        SkinLoadCallback callback;
        Context context;
        String skinPath;
            SkinLoadTask(Context ctx, String skinPath, SkinLoadCallback callback){
                this.callback = callback;
                this.context = ctx;
                this.skinPath = skinPath;
                Logger.log("skin path:" + skinPath);
            }

            @Override
            public void run() {
                // Both Exception and Error are caught, so the callback runs and loadFinished is
                // set even when loading fails.
                try{
                    SkinLoader loader = new SkinLoader(context, skinPath);
                    SkinBundle dst = loader.getSkinBundle();
                    SkinBundle host = loader.getHostBundle();
                    if(callback != null){
                        callback.onSkinLoaded(dst, host);
                    }
                }catch(Exception e){
                    if(callback != null){
                        callback.onSkinLoaded(null, null);
                    }
                }catch(Error e){
                    if(callback != null){
                        callback.onSkinLoaded(null, null);
                    }
                }
            }
    }

    private interface SkinLoadCallback{
        void onSkinLoaded(SkinBundle skin, SkinBundle host);
    }

    public interface SkinResultListener{
        void onResult(SkinBundle bundle);
    }


}
