/*
 * Holds one process-wide instance that keeps the game config, the SDK settings and the session
 * state, and drives login through them. init stores the app key and runs applyConfig, which swaps
 * the config only when it differs, then copies stored account flags and any stored host into the
 * settings. login checks its arguments and the storage permission, then showHostWarningThenLogin
 * either runs the given runnable at once, when session config is already loaded, or fetches config
 * through requestLogin, behind a warning dialog when a custom host is set. A successful fetch
 * stores the config in the session state, runs the runnable and may start a speed test through
 * refreshSdkInfo.
 */
package com.netease.mpay.oversea.channel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.GameConfig;
import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.speedtest.LoadingTask;
import com.netease.mpay.oversea.speedtest.SpeedTestThread;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.login.LoginCallback;
import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.util.AndroidUtils;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.AccountInfo3;
import com.netease.mpay.oversea.storage.model.HostEntry;
import com.netease.mpay.oversea.ui.StoragePermissionPage;
import com.netease.mpay.oversea.web.InjectedBridgeApi;
import com.netease.mpay.oversea.widget.Alerter;

public class SdkManager {
    /**
     * Set from the game config in applyConfig and by setDebugMode; separate from
     * SdkSettings.debug, which this class never assigns.
     */
    private boolean debug = false;
    /**
     * Set from the fetched config's debugMode when login succeeds and by setDebugMode; the payment
     * web page passes it into its web view config.
     */
    private boolean sandbox = false;
    private String appKey;
    /**
     * Created lazily under the class lock in getInstance and never replaced.
     */
    private static SdkManager instance;
    private SdkSettings settings;
    private GameConfig gameConfig;
    /**
     * Holds the fetched channel config; login checks it through isConfigLoaded, and config or
     * language changes clear it.
     */
    private ChannelConfigManager sessionState;

    /**
     * Starts from a default config, so gameConfig is never null and the first applyConfig compares
     * against these defaults.
     */
    private SdkManager () {
        settings = new SdkSettings();
        sessionState = new ChannelConfigManager();
        gameConfig = GameConfig.genDefaultConfig("", "", GameLanguage.EN, false);
    }

    /**
     * Creation happens inside the class lock so concurrent first calls share one instance; the
     * return reads the field outside the lock.
     */
    public static SdkManager getInstance() {
        synchronized (SdkManager.class) {
            if (instance == null) {
                instance = new SdkManager();
            }
        }
        return instance;
    };

    public static ChannelConfigManager getSessionState() {
        return getInstance().sessionState;
    }

    public static SdkSettings getSettings() {
        return getInstance().settings;
    }

    /**
     * Drops the host stored for the current game and points settings.host back at defaultHost,
     * which the config may have overridden.
     */
    public void resetHostState(Activity activity) {
        new AccountStore(activity, gameConfig.gameId).host().removeCurrentHost();
        settings.resetHost();
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppChannel() {
        return gameConfig.appChannel;
    }

    public boolean isStoragePermissionRequired() {
        return settings.storagePermissionRequired;
    }

    public boolean isLogEnabled() {
        return settings.logEnabled;
    }

    public boolean isSandbox() { return sandbox; }

    public boolean isDebug() { return debug; }

    public GameLanguage getLanguage() {
        return settings.language;
    }

    public boolean hasExtraParam() {
        return settings.extraParamSet;
    }

    public String getGameId() {
        return gameConfig.gameId;
    }

    /**
     * Starts a background speed test only when session config is loaded and the stored host entry
     * is missing, was stored for a different style version, or has expired; for example a stored
     * version "2" against a loaded style version "3" triggers a test even before expiry.
     */
    public void refreshSdkInfo(Activity activity, String gameId) {
        HostEntry hostEntry = new AccountStore(activity, gameId).host().getCurrentHost();
        if (sessionState.isConfigLoaded() && (hostEntry == null || !hostEntry.version.equals(sessionState.getStyle().version) || System.currentTimeMillis() > hostEntry.expireTime)) {
            SpeedTestThread speedTestThread = new SpeedTestThread(activity, gameId, sessionState.getStyle());
            speedTestThread.start();
        }
    }

    public static interface AppCallback {
        void onFailure(int errorCode, String message);
    }

    /**
     * Mutable settings shared through the singleton; host is the address in use, while defaultHost
     * is the fallback that resetHost restores.
     */
    public static class SdkSettings {
        public boolean storagePermissionRequired = true;
        public boolean storagePermissionChecked = false;
        public boolean debug = false;
        public boolean autoLoginEnabled = true;
        public boolean guestLoginEnabled = false;
        /**
         * Names the host entry the speed test stores, so that each entry is kept apart by the
         * name it was stored under.
         */
        public String sandbox = "";
        public boolean logEnabled = false;
        public boolean strictMode = false;
        public boolean extraParamSet = false;
        public String extraParam = null;
        public boolean autoUpdate = true;
        public String defaultHost = "https://gateway.example";
        public String host = "https://gateway.example";
        private GameLanguage language = GameLanguage.EN;

        public void resetHost() {
            host = defaultHost;
        }

        /**
         * Ignores a null or empty value; otherwise sets both the fallback and the current host.
         */
        public void setHost(String h) {
            if ((!TextUtils.isEmpty(h))) {
                defaultHost = h;
                host = defaultHost;
            }
        }
    }

    /**
     * Applies the config before checking the bridge, so a missing bridge throws after the new
     * settings are already in place; the whole step runs under the class lock.
     */
    public void init(Activity activity, String appKey, GameConfig gameConfig) {
        synchronized (SdkManager.class) {
            this.appKey = appKey;
            applyConfig(activity, gameConfig);

            if (!InjectedBridgeApi.available(activity)) {
                throw new RuntimeException("Project Assests Error");
            }
        }

    }

    /**
     * Only a null callback is thrown; a null or finishing activity is reported through onFailure
     * with code -1 and nothing else runs.
     */
    public void login(final Activity activity, final String gameId, final AppCallback appCallback, final Runnable runnable) throws Exception {
        {
            if (appCallback == null) {
                throw new Exception("AppCallback is null");
            }

            if (activity == null || activity.isFinishing()) {
                appCallback.onFailure(-1, "Activity is null or Activity is finishing");
                return;
            }

            // The permission page is shown only when permission is required, strict mode is off
            // and write-external-storage is not yet granted; its callback goes on to login
            // whatever the result.
            if (settings.storagePermissionRequired) {
                if (!settings.strictMode) {
                    if (!AndroidUtils.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        StoragePermissionPage.start(activity, gameId, new StoragePermissionPage.PermissionCallback() {
                            @Override
                            public void onResult(boolean result) {
                                showHostWarningThenLogin(activity, gameId, appCallback, runnable);
                            }
                        });
                        return;
                    }
                }
            }

            showHostWarningThenLogin(activity, gameId, appCallback, runnable);

        }
    }

    /**
     * With session config already loaded, no request is made: the runnable runs, or a null
     * runnable is reported as failure -1. Otherwise config is fetched, directly when defaultHost
     * is null or the built-in address, and after a confirm dialog when a custom host is in use.
     */
    private void showHostWarningThenLogin(final Activity activity, final String gameId, final AppCallback appCallback, final Runnable runnable) {
        if (!sessionState.isConfigLoaded()) {
            if (settings.defaultHost == null || settings.defaultHost.equals("https://gateway.example")) {
                requestLogin(activity, gameId, runnable, appCallback);

            } else {
                Alerter.AlertDialogBuilder.cancellableDialog(activity, activity.getString(R.string.netease_mpay_oversea__host_warn), activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestLogin(activity, gameId, runnable, appCallback);
                    }
                }).show();

            }
        } else {
            if (runnable != null) {
                runnable.run();
            } else {
                appCallback.onFailure(-1, "Doing Nothing!!!");
            }
        }
    }

    /**
     * Runs a LoadingTask that fetches the game config; success stores it and its debug flag before
     * running the runnable, then checks whether the host needs a new speed test.
     */
    private void requestLogin(@NonNull final Activity activity, @NonNull final String gameId, final Runnable runnable, @NonNull final AppCallback appCallback) {
        LoadingTask task = new LoadingTask(activity, gameId, true, new LoginCallback<GameConfig2>() {

            @Override
            public void onSuccess(GameConfig2 config) {
                sandbox = config.debugMode;
                sessionState.setConfig(config);
                if (runnable != null) {
                    runnable.run();
                }
                // Runs after setConfig because refreshSdkInfo only acts once the config is loaded.
                refreshSdkInfo(activity, gameId);
            }

            @Override
            public void onFailure(int arg0, final LoginError error) {
                // A failure while the network is up drops the stored host and falls back to
                // defaultHost; the app hears of the failure, with code 1001, only after the user
                // dismisses the error dialog.
                if (AndroidUtils.NetworkState.isNetworkAvailable(activity)) {
                    resetHostState(activity);

                }
                Alerter.AlertDialogBuilder.fromLoginError(activity, error, new Alerter.DialogButtonCallback() {
                    @Override
                    public void onClick() {
                        appCallback.onFailure(1001, error.message);
                    }
                }).show();
            }

        });
        task.execute();
    }


    /**
     * 重置设置SDK配置
     */
    public synchronized void applyConfig(Context context, GameConfig gameConfig2) {
        // Returns at once for a null config or one equal in host, language, channel, game id and
        // debug flag, so repeated init calls keep the current settings and session.
        if (!shouldUpdateConfig(gameConfig2)) {
            return;
        }
        this.gameConfig = gameConfig2;
        // The auto-update and strict-mode flags come from the account stored for the new game id,
        // not from the config.
        AccountInfo3 ai = new AccountStore(context, gameConfig.gameId).account().load();
        settings.autoUpdate = ai.autoUpdate;
        settings.strictMode = ai.strictMode;

        settings.language = gameConfig2.language;


        settings.setHost(gameConfig2.host);
        debug = gameConfig2.debug;

        // Read after setHost so a host stored for this game replaces the config's host as current,
        // while defaultHost keeps the config's value for resetHost.
        HostEntry hostEntry = new AccountStore(context, gameConfig.gameId).host().getCurrentHost();
        if (hostEntry != null && !TextUtils.isEmpty(hostEntry.host)) {
            settings.host = hostEntry.host;
        }
    }


    /**
     * 是否重新初始化
     */
    private boolean shouldUpdateConfig(GameConfig newConfig) {
        // A null config never updates. When the config differs, the shared AccountStore and the
        // session state are reset, and ready is set again after the clear.
        if (newConfig != null) {
            if (gameConfig != null) {
                if (newConfig.host.equals(gameConfig.host) &&
                        newConfig.language == gameConfig.language &&
                        newConfig.appChannel.equals(gameConfig.appChannel) &&
                        newConfig.gameId.equals(gameConfig.gameId) &&
                        newConfig.debug == gameConfig.debug) {
                    return false;
                } else {
                    Logger.log("reset: shouldUpdateConfig");
                    AccountStore.reset();
                    sessionState.clear();

                    sessionState.ready.set(true);
                }
            }
            return true;
        }
        return false;
    }

    public void setLanguage(GameLanguage language) {
        // Clears the session state only for a non-null language that differs from the current one;
        // null leaves both unchanged.
        if (language != null  && language != settings.language) {
            Logger.log("reset: setLanguage");
            sessionState.clear();
        }
        if (language != null)
            settings.language = language;
    }

    public void setExtraParam(String extraParam) {
        settings.extraParam = extraParam;
        // extraParamSet follows whether the value is non-empty, so null or "" is stored but
        // reported by hasExtraParam as not set.
        settings.extraParamSet = !TextUtils.isEmpty(extraParam);
    }

    public void setStoragePermissionRequired(boolean required) {
        settings.storagePermissionRequired = required;
    }

    public void setLogEnabled(boolean logEnabled) {
        settings.logEnabled = logEnabled;
    }

    /**
     * 是否完成了初始化
     */
    public boolean isConfigured() {
        // A config counts as set up only when both gameId and appChannel are non-empty.
        if (gameConfig == null) {
            return false;
        }
        if (TextUtils.isEmpty(gameConfig.gameId)) {
            return false;
        }
        if (TextUtils.isEmpty(gameConfig.appChannel)) {
            return false;
        }

        return true;
    }

    public void setDebugMode(boolean debugMode) {
        // Ignored unless the session state reports payment enabled; then both sandbox and debug
        // take the same value.
        if (!getSessionState().isPaymentEnabled()) {
            return;
        }
        this.sandbox = debugMode;
        debug = debugMode;
    }
}
