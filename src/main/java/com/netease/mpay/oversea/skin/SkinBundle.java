/*
 * Groups the Resources, AssetManager and Theme of one APK with its path and package name.
 * isComplete needs all three resource objects, while release sets them to null and keeps path and
 * packageName.
 */
package com.netease.mpay.oversea.skin;

import android.content.res.AssetManager;
import android.content.res.Resources;

public class SkinBundle {
    public String path;
    public Resources resources;
    public String packageName;

    public AssetManager assets;
    public Resources.Theme theme;

   public boolean isComplete(){
       return resources != null
               && resources != null
               && assets != null
               && assets != null
               && theme != null
               && theme != null;
   }


   public void release(){
       if(resources != null){
           resources = null;
       }
       if(assets != null){
           assets = null;
       }
       if(theme != null){
           theme = null;
       }
   }
}
