/*
 * Sends share requests from native game code to a third-party sharing SDK and reports each result
 * back to native code through NativeOnShareEnd. A Social built with the Activity registers itself
 * with native code, and initialize() makes it the SDK share listener and the static instance.
 * shareToFriend, share and fetchToken each turn an app_type into an SDK channel code with
 * getSharePlatform, fill a ShareInfo, and post ntShare to the UI thread. Bitmaps decoded from
 * image_path are reduced to a thumbnail of at most 150 px and a share image of at most 1280 px
 * before they are attached. The SDK later calls onShareFinished, which forwards success or failure
 * and any callback message to native code.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Social implements OnShareListener {
    /**
     * App-type codes that the public methods take as app_type; getSharePlatform maps them to the
     * SDK's channel numbers.
     */
    public static final int SOCIAL_YIXIN = 1;
    public static final int SOCIAL_SINA_WEIBO = 2;
    public static final int SOCIAL_WEIXIN = 3;
    public static final int SOCIAL_FACEBOOK = 4;
    public static final int SOCIAL_TWITTER = 5;
    public static final int SOCIAL_FACEBOOK_MESSENGER = 6;
    public static final int SOCIAL_QQ = 7;
    public static final int SOCIAL_LINE = 8;
    public static final int SOCIAL_WHATSAPP = 9;
    public static final int SOCIAL_LINE_GAME = 10;
    /**
     * Longest side, in pixels, of the thumbnail built by getThumbBitmap.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Longest side, in pixels, allowed for a shared image; larger images are scaled down in
     * checkShareBitmap.
     */
    private static final int MAX_SHARE_SIZE = 1280;
    private static final int NT_SHARE_TYPE_LINE_GAME = 300;
    private final String TAG = "Messiah Social";
    private Activity m_context;
    /**
     * Guards initialize so the listener is registered and instance is set only once per object.
     */
    private boolean m_is_init = false;

    public Social(Activity context) {
        m_context = context;
        NativeRegisterClass();
    }

    /**
     * Stays null until initialize() runs on some Social object; getInstance only logs that case
     * and still returns null.
     */
    public static Social instance;
    public static Social getInstance() {
        Log.d("Social", "getSocial");
        if(instance == null) {
            Log.d("Social", "instance is null");
        }
        return instance;
    }

    public void initialize() {
        if(!m_is_init) {
            // Makes this object receive onShareFinished for every share the SDK completes.
            SdkMgr.getInst().setShareListener(this, 1);
            m_is_init = true;
            instance = this;
        }
    }

    /**
     * Returns null for null input and the input itself when its longest side is already 150 px or
     * less. Example: a 600x300 bitmap gives ratio 150/600 = 0.25 and a 150x75 filtered copy; the
     * input is left untouched, so the caller still owns it.
     */
    private Bitmap getThumbBitmap(Bitmap input) {
        if (input == null) {
            Log.d(TAG, "thumb empty");
            return input;
        }

        float ratio;
        int newWidth;
        int newHeight;
        Bitmap thumb;
        int originalWidth  = input.getWidth();
        int originalHeight = input.getHeight();
        // The float cast is needed; integer division would give 0 for any side over 150.
        ratio = (float) THUMB_SIZE / Math.max(originalWidth, originalHeight);

        if (ratio < 1) {
            newWidth = (int) (originalWidth * ratio);
            newHeight = (int) (originalHeight * ratio);

            thumb = Bitmap.createScaledBitmap(input, newWidth, newHeight, true);
        } else {
            thumb = input;
        }
        return thumb;
    }

    /**
     * Unlike getThumbBitmap, this recycles the input whenever it scales, so the input must not be
     * used afterwards. Example: 2560x1440 gives ratio 1280/2560 = 0.5 and an unfiltered 1280x720
     * copy; a 1000x800 input is returned as is.
     */
    private Bitmap checkShareBitmap(Bitmap input) {
        if (input == null) {
            return input;
        }
        Bitmap ret;
        float ratio;
        int newWidth;
        int newHeight;

        int originalWidth  = input.getWidth();
        int originalHeight = input.getHeight();
        ratio = (float) MAX_SHARE_SIZE / Math.max(originalWidth, originalHeight);

        if (ratio < 1) {
            newWidth = (int) (originalWidth * ratio);
            newHeight = (int) (originalHeight * ratio);

            ret = Bitmap.createScaledBitmap(input, newWidth, newHeight, false);
            input.recycle();
        } else {
            return input;
        }
        return ret;
    }

    /**
     * Only SOCIAL_FACEBOOK does anything here; it asks the SDK for a "TYPE_GET_RTMP" share on that
     * channel, and every other app_type is ignored without a callback.
     */
    public void fetchToken(int app_type) {
        switch(app_type) {
            case SOCIAL_FACEBOOK:{
                final int platform = getSharePlatform(app_type, false);
                final ShareInfo token_info = new ShareInfo();
                token_info.setShareChannel(platform);
                token_info.setType("TYPE_GET_RTMP");
                m_context.runOnUiThread(new Runnable() {
                    public void run() {
                        SdkMgr.getInst().ntShare(token_info);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds one ShareInfo from the given fields and hands it to the SDK on the UI thread; null
     * and empty strings count as absent. Image path is handled first, then image URL, then link,
     * so a URL replaces an image set from the path, and any URL or link turns the two
     * SOCIAL_FACEBOOK types into a "TYPE_LINK" share.
     */
    public void shareToFriend(int app_type, String title, String message, String image_path, String image_url, String link, boolean cycle) {
        int platform = getSharePlatform(app_type, cycle);
        // App types without a channel code, such as SOCIAL_LINE and SOCIAL_WHATSAPP, are answered
        // at once with response code 999 and never reach the SDK.
        if (platform == 0) {
            NativeOnShareEnd(app_type, 999, "Do not support such share platform");
            return;
        }

        Log.d(TAG, "app_type:" + String.valueOf(app_type));
        Log.d(TAG, "title:" + title);
        Log.d(TAG, "message:" + message);
        Log.d(TAG, "image_path:" + image_path);
        Log.d(TAG, "image_url:" + image_url);
        Log.d(TAG, "link:" + link);
        Log.d(TAG, "cycle:" + String.valueOf(cycle));


        final ShareInfo share_info = new ShareInfo();
        share_info.setShareChannel(platform);
        boolean has_image_path = image_path != null && !image_path.equals("");
        boolean has_image_url = image_url != null && !image_url.equals("");
        boolean has_link = link != null && !link.equals("");

        share_info.setTitle(title);
        share_info.setText(message);
        // The same message fills both text and description so either field the channel reads is
        // set.
        share_info.setDesc(message);
        // Facebook shows the share dialog
        if (app_type == SOCIAL_FACEBOOK)
            share_info.setShowShareDialog(true);
        // deal with image_path
        if (has_image_path) {
            Log.d(TAG, "deal with image path----");
            switch (app_type) {
                case SOCIAL_WEIXIN:
                case SOCIAL_SINA_WEIBO:
                case SOCIAL_YIXIN: {
                    // The thumbnail must be made before checkShareBitmap, which may recycle img.
                    // If img was over 1280 px it was also over 150 px, so thumb is a separate copy
                    // and survives that recycle.
                    Bitmap img = BitmapFactory.decodeFile(image_path);
                    Bitmap thumb = getThumbBitmap(img);
                    Bitmap share_img = checkShareBitmap(img);
                    // With a link or image URL present, only the thumbnail is attached and the
                    // full image is left out.
                    if (!has_link && !has_image_url) {
                        share_info.setShareBitmap(share_img);
                    }
                    share_info.setShareThumb(thumb);
                    break;
                }
                case SOCIAL_FACEBOOK:
                case SOCIAL_FACEBOOK_MESSENGER: {
                    Bitmap img = BitmapFactory.decodeFile(image_path);
                    // The scaled bitmap is attached, while setImage still gets the original file
                    // path.
                    img = checkShareBitmap(img);
                    if (!has_link && !has_image_url) {
                        share_info.setShareBitmap(img);
                        share_info.setType("TYPE_IMAGE");
                        share_info.setImage(image_path);
                    }
                    break;
                }
                case SOCIAL_QQ:
                // These channels get only the file path; no bitmap is decoded for them.
                case SOCIAL_TWITTER: {
                    share_info.setImage(image_path);
                    break;
                }
                default:
                    break;
            }
        }
        // deal with image_url
        if (has_image_url) {
            Log.d(TAG, "deal with image url");
            // The URL goes through setImage for every app type, replacing a path set above.
            share_info.setImage(image_url);
            if (app_type == SOCIAL_FACEBOOK || app_type == SOCIAL_FACEBOOK_MESSENGER) {
                share_info.setType("TYPE_LINK");
            }
        }
        // deal with link
        if (has_link) {
            share_info.setLink(link);
            if (app_type == SOCIAL_FACEBOOK || app_type == SOCIAL_FACEBOOK_MESSENGER) {
                share_info.setType("TYPE_LINK");
            }
        }
        // ntShare runs on the UI thread; share_info is final so the Runnable can capture it.
        m_context.runOnUiThread(new Runnable() {
            public void run() {
                SdkMgr.getInst().ntShare(share_info);
            }
        });
    }

    /**
     * Handles only SOCIAL_LINE_GAME, where json is a flat object whose values are read as strings.
     * templateId, userId and the textMsg, subTextMsg and linkTextMsg key/value pairs are required;
     * if any is missing the method logs and returns without a share or callback. The altTextMsg
     * and linkParams pairs are optional.
     */
    public void share(int app_type, String json){
        switch (app_type) {
            case SOCIAL_LINE_GAME: {
                Map<String, String> shareInfo = new HashMap<String, String>();
                try {
                    // Bad JSON is only logged; the map stays empty or partly filled, so the
                    // templateId check below then stops the share.
                    JSONObject jObject = new JSONObject(json);
                    Iterator<?> keys = jObject.keys();
                    while( keys.hasNext() ){
                        String key = (String) keys.next();
                        String val = jObject.getString(key);
                        shareInfo.put(key,val);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final ShareInfo share_info = new ShareInfo();
                share_info.setShareChannel(getSharePlatform(app_type, false));
                if (shareInfo.containsKey("templateId")) {
                    share_info.setTemplateId(shareInfo.get("templateId"));
                } else {
                    Log.d(TAG, "templateId" + " not found");
                    return;
                }
                List<String> toUserList = new ArrayList<String>();
                if (shareInfo.containsKey("userId")) {
                    toUserList.add(shareInfo.get("userId"));
                } else {
                    Log.d(TAG, "userId" + " not found");
                    return;
                }
                Map<String, String> textMsg = new HashMap<String, String>();
                if (shareInfo.containsKey("textMsgKey") && shareInfo.containsKey("textMsgVal")) {
                    textMsg.put(shareInfo.get("textMsgKey"), shareInfo.get("textMsgVal"));
                } else {
                    Log.d(TAG, "textMsgKey" + " or " + "textMsgVal" + " not found");
                    return;
                }
                Map<String, String> subTextMsg = new HashMap<String, String>();
                if (shareInfo.containsKey("subTextMsgKey") && shareInfo.containsKey("subTextMsgVal")) {
                    subTextMsg.put(shareInfo.get("subTextMsgKey"), shareInfo.get("subTextMsgVal"));
                } else {
                    Log.d(TAG, "subTextMsgKey" + " or " + "subTextMsgVal" + " not found");
                    return;
                }
                Map<String, String> altTextMsg = new HashMap<String, String>();
                if (shareInfo.containsKey("altTextMsgKey") && shareInfo.containsKey("altTextMsgVal")) {
                    altTextMsg.put(shareInfo.get("altTextMsgKey"), shareInfo.get("altTextMsgVal"));
                }
                Map<String, String> linkTextMsg = new HashMap<String, String>();
                if (shareInfo.containsKey("linkTextMsgKey") && shareInfo.containsKey("linkTextMsgVal")) {
                    linkTextMsg.put(shareInfo.get("linkTextMsgKey"), shareInfo.get("linkTextMsgVal"));
                } else {
                    Log.d(TAG, "linkTextMsgKey" + " or " + "linkTextMsgVal" + " not found");
                    return;
                }
                Map<String, String> aLinkParams = new HashMap<String, String>();
                Map<String, String> iLinkParams = new HashMap<String, String>();
                // One key/value pair fills both link-parameter maps, so both receive the same
                // parameters.
                if (shareInfo.containsKey("linkParamsKey") && shareInfo.containsKey("linkParamsVal")) {
                    aLinkParams.put(shareInfo.get("linkParamsKey"), shareInfo.get("linkParamsVal"));
                    iLinkParams.put(shareInfo.get("linkParamsKey"), shareInfo.get("linkParamsVal"));
                    share_info.setALinkParams(aLinkParams);
                    share_info.setILinkParams(iLinkParams);
                }
                share_info.setToUserList(toUserList);
                share_info.setTextMsg(textMsg);
                share_info.setSubTextMsg(subTextMsg);
                // An empty alt-text map is not passed on, so the SDK keeps its own value.
                if (!altTextMsg.isEmpty()) {
                    share_info.setAltTextMsg(altTextMsg);
                }
                share_info.setLinkTextMsg(linkTextMsg);

                m_context.runOnUiThread(new Runnable() {
                    public void run() {
                        SdkMgr.getInst().ntShare(share_info);
                    }
                });
            }
            default:
                break;
        }
    }

    /**
     * when share finished, this method will be called
     * */
    @Override
    public void onShareFinished(boolean success) {
        Log.d(TAG, "on share finished");
        // The SDK's callback message is sent to native code when present, or an empty string
        // otherwise.
        String message = SdkMgr.getInst().getPropStr("NT_CALLBACK_MESSAGE");
        if(message == null) {
            // Result is always reported with app id 0 and response code 0 for success or -1 for
            // failure, whatever channel was used.
            NativeOnShareEnd(0, (int)(success?0:-1), "");
        } else {
            NativeOnShareEnd(0,(int)(success?0:-1), message);
        }
    }

    /**
     * getPackageInfo throws when the package is absent; that is caught and gives false, as any
     * other exception does.
     */
    boolean hasPackageInstalled(String package_name) {
        try {
            PackageInfo info = m_context.getPackageManager().getPackageInfo(package_name, 0);
            if(info != null) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Some types are checked through the SDK's platform registry and others by installed package
     * name; SOCIAL_WHATSAPP and unknown types give false.
     */
    public boolean hasSharePlatformInstalled(int application_type) {
        if(application_type == SOCIAL_YIXIN) {
            return SdkMgr.getInst().ntHasPlatform("Yixin");
        } else if (application_type == SOCIAL_SINA_WEIBO) {
            return SdkMgr.getInst().ntHasPlatform("Weibo");
        } else if (application_type == SOCIAL_WEIXIN) {
            return SdkMgr.getInst().ntHasPlatform("Weixin");
        } else if (application_type == SOCIAL_FACEBOOK) {
            return hasPackageInstalled("com.facebook.katana");
        } else if (application_type == SOCIAL_TWITTER) {
            return hasPackageInstalled("com.twitter.android");
        } else if (application_type == SOCIAL_FACEBOOK_MESSENGER) {
            return hasPackageInstalled("com.facebook.orca");
        } else if (application_type == SOCIAL_QQ) {
            return SdkMgr.getInst().ntHasPlatform("QQ");
        } else if (application_type == SOCIAL_LINE || application_type == SOCIAL_LINE_GAME) {
            return hasPackageInstalled("jp.naver.line.android");
        }
        return false;
    }

    static {
        // Runs once, when the class is initialized, before any constructor, so the native methods
        // called by the constructor are already loaded.
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        System.loadLibrary("Game");
    }

    public static native void NativeRegisterClass();
    public static native void NativeOnShareEnd(int appid, int respcode, String result);

    /**
     * Returns the SDK channel code for an app type; isCycle chooses a second code only for
     * SOCIAL_YIXIN, SOCIAL_WEIXIN and SOCIAL_QQ. Example: (SOCIAL_WEIXIN, true) gives 102.
     * SOCIAL_LINE, SOCIAL_WHATSAPP and unknown types give 0, which callers treat as unsupported.
     */
    public int getSharePlatform(int application_type, boolean isCycle) {
        if (application_type == SOCIAL_YIXIN) {
            return isCycle ? 104 : 103;
        } else if (application_type == SOCIAL_SINA_WEIBO) {
            return 100;
        } else if (application_type == SOCIAL_WEIXIN) {
            return isCycle ? 102 : 101;
        }else if (application_type == SOCIAL_FACEBOOK) {
            return 108;
        } else if (application_type == SOCIAL_TWITTER) {
            return 111;
        } else if (application_type == SOCIAL_FACEBOOK_MESSENGER) {
            return 115;
        } else if (application_type == SOCIAL_QQ) {
            return isCycle ? 106 : 105;
        } else if (application_type == SOCIAL_LINE_GAME) {
            return NT_SHARE_TYPE_LINE_GAME;
        }
        return 0;
    }
}
