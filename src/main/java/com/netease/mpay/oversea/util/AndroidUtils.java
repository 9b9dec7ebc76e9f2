/*
 * Static Android helpers built around the SDK's chosen game language. String lookups resolve
 * resources in that language's locale through a copied configuration, while getCurrentLocale and
 * updateActivityLocale push the locale into the JVM default and an activity's configuration. Other
 * helpers read manifest metadata, check connectivity, storage and phone permissions, validate
 * email addresses, and report a compact timestamp and the default time zone.
 */
package com.netease.mpay.oversea.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.skin.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class AndroidUtils {
    @NonNull
    private static Resources getLocalizedResources(@NonNull Context ctx, GameLanguage language) {
        // With no language the context's own resources are returned. Otherwise a copy of the
        // current configuration is localized, so the shared configuration is left untouched. From
        // API 17 a configuration context is created; below that, a standalone Resources is built
        // from the assets and display metrics.
        if (language == null) {
            return ctx.getResources();
        }

        final Locale locale = toLocale(language);

        Resources resources = ctx.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            ctx = ctx.createConfigurationContext(config);

            return ctx.getResources();
        } else {
            config.locale = locale;
            resources = new Resources(ctx.getAssets(), resources.getDisplayMetrics(), config);

            return resources;
        }
    }

    @NonNull
    public synchronized static String getString(Context ctx, int id) {
        if (ctx == null) {
            return "";
        }

        Locale oldLocale = Locale.getDefault();

        try {
            SkinManager.getInstance().pushSkinMode(false);

            GameLanguage language = SdkManager.getInstance().getLanguage();
            Resources res = getLocalizedResources(ctx, language);

            return (res != null) ? res.getString(id) : "";
        } catch (Exception e) {

            return "";
        } finally {
            SkinManager.getInstance().popSkinMode();

            if (oldLocale != null) {
                Locale.setDefault(oldLocale);
            }
        }
    }

    @NonNull
    public synchronized static String getFormattedString(Context ctx, int id, String formatArgument) {
        if (ctx == null) {
            return "";
        }

        Locale oldLocale = Locale.getDefault();

        try {
            SkinManager.getInstance().pushSkinMode(false);

            GameLanguage language = SdkManager.getInstance().getLanguage();
            Resources res = getLocalizedResources(ctx, language);

            return (res != null) ? res.getString(id, formatArgument) : "";
        } catch (Exception e) {

            return "";
        } finally {
            SkinManager.getInstance().popSkinMode();

            if (oldLocale != null) {
                Locale.setDefault(oldLocale);
            }
        }
    }

    @Nullable
    public static String getMetaData(Context context, String name) {
        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        }catch (Exception e) {
            return null;
        }

        final Object value = ai.metaData == null ? null : ai.metaData.get(name);
        if (value == null) {
            return null;
        } else {
            return String.valueOf(value);
        }
    }

    public static class NetworkState {
        /**
         * Returns true only for a non-null context whose active network is both available and
         * connected; no active network gives false.
         */
        public static boolean isNetworkAvailable(Context context) {

            if (context != null) {
                final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                    return true;
                }
            }
            return false;
        }
    }

    public static Locale getCurrentLocale() {
        // Side effect: sets the JVM default locale to the game language. toLocale never returns
        // null, since a missing language becomes English.
        GameLanguage language = SdkManager.getInstance().getLanguage();
        Locale locale = toLocale(language);
        if (locale != null) {
            Locale.setDefault(locale);
        }

        return locale;
    }

    private static Locale toLocale(GameLanguage language) {
        if (language == null) {
            // A missing language falls back to GameLanguage.EN.
            language = GameLanguage.EN;
        }
        Locale locale = new Locale(language.getLanguage(), language.getRegion());

        return locale;
    }

    public static void updateActivityLocale(Activity act) {
        // Null or finishing activities are skipped. Otherwise the activity's current configuration
        // is changed in place and applied to the base context's resources. At API 17 itself the
        // locale field path is taken.
        if (act == null) {
            return;
        }

        if (act.isFinishing()) {
            return;
        }

        Resources resources = act.getResources();
        Configuration configuration = resources.getConfiguration();

        Locale locale = getCurrentLocale();
        if (locale == null) {
            return ;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        act.getBaseContext().getResources().updateConfiguration(configuration, act.getBaseContext().getResources().getDisplayMetrics());
    }

    public static boolean hasStoragePermission(Context context) {
        // Requires both the write-storage permission and mounted external storage.
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isEmailValid(String email) {
        if (!TextUtils.isEmpty(email)) {
            String check = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$";
            java.util.regex.Pattern regex = java.util.regex.Pattern.compile(check);
            java.util.regex.Matcher matcher = regex.matcher(email);
            return matcher.matches();
        } else {
            return false;
        }
    }

    public static String getTimestamp() {
        // Produces 14 digits, from year to second, in the default time zone. If formatting throws,
        // epoch milliseconds are used instead.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date();
        String timestamp = "";
        try{
            timestamp = simpleDateFormat.format(date.getTime());
        }catch(Exception e){
            timestamp = System.currentTimeMillis() + "";
        }
        return timestamp;
    }

    public static boolean hasPhonePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasPermission(Context context, String permissionName) {
        // Apps targeting M or later use ContextCompat.checkSelfPermission; older targets go
        // through PermissionChecker, which also honours app-ops denials. Any exception yields
        // false.
        boolean result = false;
        try {
            final int targetSdkVersion = getTargetSdkVersion(context);

            int code;
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                code = ContextCompat.checkSelfPermission(context, permissionName);
            } else {
                code = PermissionChecker.checkSelfPermission(context, permissionName);
            }

            result = code == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
        }

        return result;
    }

    private static int getTargetSdkVersion(Context context) {
        // Returns 0 when the package info cannot be read, which sends hasPermission down the
        // PermissionChecker path.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
            return targetSdkVersion;
        } catch (Exception e) {
            Logger.logError(e);
        }

        return 0;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static String getTimeZoneOffset() {
        // Raw offset in seconds, ignoring daylight saving; UTC+8 gives "28800".
        return TimeZone.getDefault().getRawOffset() / 1000 + "";
    }
}
