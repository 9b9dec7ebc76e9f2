/*
 * Decides whether each third-party login channel can be used on this device. It combines whether
 * the channel's SDK class can be loaded, whether the needed manifest meta-data or asset is
 * present, and in some cases the Android API level or an installed app. isProviderAvailable maps a
 * LoginType to its check. The other public methods read configuration values or answer narrower
 * questions. Everything is static and stateless, and a failed class lookup is treated as the SDK
 * not being bundled.
 */
package com.netease.mpay.oversea.login2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;

import java.io.IOException;
import java.io.InputStream;

public class SdkAvailability {

    public static String getStringResource(Activity activity, int id) {
        return AndroidUtils.getString(activity, id);
    }

    public static boolean isFacebookAvailable() {
        // Facebook needs API level 14 or higher as well as its SDK class, and the level result is
        // returned only after the class lookup succeeds.
        boolean version = android.os.Build.VERSION.SDK_INT >= 14;
        try {
            Class.forName("com.facebook.FacebookSdkVersion");
            return version;

        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        // Compares with 0, the success result of GoogleApiAvailability, so any other status, such
        // as missing or outdated services, gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == 0;
    }

    private static boolean isGoogleGamesAvailable(Activity activity, String googleGamesPermissions) {
        // The permission string chooses one of two Google modes: exactly "games" needs the Games
        // API, and any other value, including empty, needs the Auth API. In both modes the web
        // client id meta-data must also be set.
        return (hasGoogleGames(googleGamesPermissions) || hasGoogleAuth(googleGamesPermissions))
                && !TextUtils.isEmpty(SdkAvailability.getWebClientId(activity));
    }

    private static boolean hasGoogleGames(String googleGamesPermissions) {
        boolean dependencyAvailable = false;
        try {
            Class.forName("com.google.android.gms.games.Games");
            if (!TextUtils.isEmpty(googleGamesPermissions) && googleGamesPermissions.equals("games")) {
                dependencyAvailable = true;
            }
        } catch (ClassNotFoundException e) {
        }
        return dependencyAvailable;
    }

    private static boolean hasGoogleAuth(String googleGamesPermissions) {
        boolean dependencyAvailable = false;
        try {
            Class.forName("com.google.android.gms.auth.api.Auth");
            if (TextUtils.isEmpty(googleGamesPermissions) || !googleGamesPermissions.equals("games")) {
                dependencyAvailable = true;
            }
        } catch (ClassNotFoundException e) {
        }
        return dependencyAvailable;
    }

    public static boolean isPlayGamesInstalled(Activity activity) {
        // Only checked when the Play Games app is required
        if (!SdkManager.getSessionState().isGoogleGamesEnabled()) {
            return true;
        }
        PackageInfo info;
        try {
            // A missing package throws NameNotFoundException, which is read as not installed.
            info = activity.getPackageManager().getPackageInfo("com.google.android.play.games", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return info != null;
    }

    /**
     * 判断当前系统是否支持LINE应用内登录
     */

    public static boolean isLineLoginAvailable(Context context) {
        // LINE login needs API level 15, the LINE SDK class and a non-empty channel id. A missing
        // class is logged and gives false at once.
        boolean version = android.os.Build.VERSION.SDK_INT >= 15;

        boolean channelId;
        try {
            Class.forName("com.linecorp.linesdk.auth.LineLoginApi");
            channelId = !TextUtils.isEmpty(getLineChannelId(context));
        } catch (ClassNotFoundException e) {
            Logger.logError(e);
            return false;
        }

        return channelId && version;
    }

    /**
     * Needs only the LINE Game SDK class and its app id meta-data, with no API level check.
     */
    public static boolean isLineGameAvailable(Context context) {
        boolean key;
        try {
            Class.forName("com.linecorp.lgcorelite.LGCoreLiteAPI");
            key = !TextUtils.isEmpty(getLineGameAppId(context));
        } catch (ClassNotFoundException e) {
            Logger.logError(e);
            return false;
        }
        return key;
    }

    private static boolean isWeChatSdkPresent() {
        try {
            Class.forName("com.tencent.mm.opensdk.constants.Build");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean isWeChatAvailable(Context context) {
        // The key is checked first, so the class lookup is skipped when no WeChat key is
        // configured.
        if (TextUtils.isEmpty(getWeChatKey(context))) {
            return false;
        }
        return isWeChatSdkPresent();
    }

    public static String getWeChatKey(Context context) {
        return AndroidUtils.getMetaData(context, "com.netease.mpay.oversea.wechat.KEY");
    }

    /**
     * Reports whether the WeChat app itself is installed, which is separate from whether the SDK
     * is bundled (see isWeChatAvailable).
     */
    public static boolean isWeChatInstalled(Context context) {
        boolean installed = false;
        try {
            if (context.getPackageManager().getPackageInfo("com.tencent.mm", 0) != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            /*
             * The package won't be found if wechat isn't installed.
             */
        }
        return installed;
    }

    public static boolean isTwitterAvailable(Activity activity) {
        boolean version = android.os.Build.VERSION.SDK_INT >= 14;
        // Both key and secret meta-data must be non-empty. They and the API level are read before
        // the class lookup but count only if the class loads.
        boolean key = !TextUtils.isEmpty(getTwitterKey(activity)) && !TextUtils.isEmpty(getTwitterSecret(activity));

        try {
            Class.forName("com.twitter.sdk.android.core.TwitterCore");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return version && key;
    }

    public static String getTwitterKey(Activity activity) {
        return AndroidUtils.getMetaData(activity, "com.netease.mpay.oversea.twitter.KEY");
    }

    public static String getTwitterSecret(Activity activity) {
        return AndroidUtils.getMetaData(activity, "com.netease.mpay.oversea.twitter.SECRET");
    }

    public static String getLineGameAppId(Context context) {
        return AndroidUtils.getMetaData(context, "com.netease.mpay.oversea.line.game.appid");
    }

    public static String getLineChannelId(Context context) {
        return AndroidUtils.getMetaData(context, "com.netease.mpay.oversea.line.CHANNEL_ID");
    }

    public static String getDmmAppId(Context context) {
        return AndroidUtils.getMetaData(context, "com.netease.mpay.oversea.dmm.AppId");
    }

    public static String getDmmConsumerKey(Context context) {
        return AndroidUtils.getMetaData(context, "com.netease.mpay.oversea.dmm.ConsumerKey");
    }

    public static String getDmmConsumerSecret(Context context) {
        return AndroidUtils.getMetaData(context, "com.netease.mpay.oversea.dmm.ConsumerSecret");
    }

    public static String getDmmClientId(Context context) {
        return AndroidUtils.getMetaData(context, "com.netease.mpay.oversea.dmm.ClientId");
    }

    public static String getDmmClientSecret(Context context) {
        return AndroidUtils.getMetaData(context, "com.netease.mpay.oversea.dmm.ClientSecret");
    }

    public static boolean isDmmAvailable(Context context) {
        try {
            Class.forName("com.dmm.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity");
        } catch (ClassNotFoundException e) {
            Logger.logError(e);
            return false;
        }
        // All five DMM values must be non-empty, and the first empty one ends the check.
        return  !TextUtils.isEmpty(getDmmAppId(context))
                && !TextUtils.isEmpty(getDmmClientId(context))
                && !TextUtils.isEmpty(getDmmClientSecret(context))
                && !TextUtils.isEmpty(getDmmConsumerKey(context))
                && !TextUtils.isEmpty(getDmmConsumerSecret(context));
    }

    /**
     * 判断对应的SDK是否被接入
     */
    public static boolean isProviderAvailable(Activity activity, LoginType provider, String googleGamesPermissions) {
        // A null activity or provider gives false before the switch.
        if (activity == null) {
            return false;
        }
        if (provider == null) {
            return false;
        }
        switch (provider) {
            case FACEBOOK:
                return SdkAvailability.isFacebookAvailable();
            case GOOGLE:
                return SdkAvailability.isGoogleGamesAvailable(activity, googleGamesPermissions);
            case TWITTER:
                return SdkAvailability.isTwitterAvailable(activity);
            case LINE:
                return SdkAvailability.isLineLoginAvailable(activity);
            case LINE_GAME:
                return SdkAvailability.isLineGameAvailable(activity);
            case WECHAT:
                return SdkAvailability.isWeChatAvailable(activity);
            case AMAZON:
                return SdkAvailability.isAmazonAvailable(activity);
            case DMM:
                return SdkAvailability.isDmmAvailable(activity);
            // These channels need no bundled SDK here, so they always count as available. TOKEN
            // and MORE have no case and reach the final false.
            case STEAM:
            case PSN:
            case NINTENDO:
            case GUEST:
            case INHERIT:
            case UNKNOWN:
                return true;
        }
        return false;
    }

    public static String getLanguageRegion() {
        // Reads the language region from the current language of the SdkManager singleton.
        return SdkManager.getInstance().getLanguage().getLanguageRegion();
    }

    /**
     * 获取Client id
     */
    public static String getWebClientId(Activity activity) {
        // The Google check also needs this value and treats an empty one as Google unavailable.
        return AndroidUtils.getMetaData(activity, "com.netease.mpay.oversea.WEB_CLIENT_ID");
    }

    /**
     * 判断是否存在亚马逊sdk
     */
    private static boolean isAmazonAvailable(Context context) {
        try {
            Class.forName("com.amazon.identity.auth.device.api.authorization.AuthorizationManager");
            // Amazon also needs an api_key.txt asset. Opening it proves the asset exists, and the
            // stream is closed right away because only its presence matters.
            InputStream inputStream = context.getAssets().open("api_key.txt");
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
        } catch (ClassNotFoundException | IOException e) {
            Logger.logError(e);
            return false;
        } catch (Exception e) {
            Logger.logError(e);
            return false;
        }
        return true;
    }
}
