/*
 * Holds the parsed game configuration: feature flags, text strings, server list, whitelists and
 * login providers, with constructor defaults for anything the server leaves out. Providers are
 * kept twice: keyed by login type in providers for lookup, and in arrival order in
 * orderedProviders, which putProvider fills and sortProviders reorders by priority. reportIcons
 * later walks the keyed map on a background thread and hands each icon URL to the loader, guarded
 * by the reported flag.
 */
package com.netease.mpay.oversea.config;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.common.image.loader.IconLoader;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.core.request.BaseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GameConfig2 extends BaseResult {
    /**
     * Set by the icon worker thread after it has passed every provider to the loader; reportIcons
     * checks it and returns early once it is true.
     */
    public boolean reported;
    public int loginStyle;
    public TextConfig text;
    public HashMap<LoginType, ProviderConfig> providers;
    public boolean debugMode;
    public boolean unbindEnabled;
    public boolean bindingEnabled;
    public boolean verifyStatus;
    public boolean apiLogout;
    public ServerList serverList;
    public ArrayList<String> jsbridgeWhitelist;
    public ArrayList<String> urlSchemeWhitelist;

    /**
     * Holds the same ProviderConfig instances as the providers map, in insertion order until
     * sortProviders runs.
     */
    public ArrayList<ProviderConfig> orderedProviders;

    public GameConfig2() {
        reported = false;
        loginStyle = 1;
        text = new TextConfig(null, null, null);
        providers = new HashMap<LoginType, ProviderConfig>();
        debugMode = false;
        unbindEnabled = false;
        // Defaults to true here, but GameConfigRequest.parseConfig sets it to false for every
        // config it parses.
        bindingEnabled = true;
        verifyStatus = true;
        apiLogout = false;
        serverList = new ServerList();
        jsbridgeWhitelist = new ArrayList<String>();
        urlSchemeWhitelist = new ArrayList<String>();

        providers = new HashMap<LoginType, ProviderConfig>();
        orderedProviders = new ArrayList<ProviderConfig>();
    }

    public static class ServerList {
        public long expire;
        public String version;
        public ArrayList<String> domains;

        public ServerList() {
            expire = 0;
            version = "";
            domains = new ArrayList<String>();
        }
    }

    /**
     * Immutable apart from the permissions list, which starts empty and grows only through
     * addPermission.
     */
    public static class ProviderConfig {
        public final LoginType type;
        public final boolean enabled;
        public final ArrayList<String> permissions;
        public final String url;
        public final IconConfig icon;
        public final String apiType;
        public final int priority;

        public ProviderConfig(LoginType type, boolean enabled, String url, IconConfig iconConfig, String apiType, int priority) {
            this.type = type;
            this.enabled = enabled;
            this.permissions = new ArrayList<String>();
            this.url = url;
            this.icon = iconConfig;
            this.apiType = apiType;
            this.priority = priority;
        }

        /**
         * Null or empty permissions are dropped, so the list holds only non-empty strings.
         */
        public void addPermission(String permission) {
            if (TextUtils.isEmpty(permission)) {
                return;
            }
            permissions.add(permission);
        }
    }

    /**
     * Sorts by ascending priority, so lower numbers come first. Collections.sort is stable, so
     * providers with equal priority keep their insertion order. For priorities 2, 1 and -1 the
     * result is -1, 1, 2.
     */
    public void sortProviders() {
        Collections.sort(orderedProviders, new Comparator<ProviderConfig>() {
            @Override
            public int compare(ProviderConfig lhs, ProviderConfig rhs) {
                return lhs.priority - rhs.priority;
            }
        });
    }

    public static class IconConfig {
        public final String backgroundUrl;
        public final String color;
        public final String text;
        public final String bindText;
        public final String smallIconUrl;
        public final boolean hasSmallIcon;
        public final boolean hasBackground;

        public IconConfig(String backgroundUrl, String color, String text, String bindText, String smallIconUrl) {
            this.backgroundUrl = backgroundUrl;
            this.color = color;
            this.text = text;
            this.bindText = bindText;
            this.smallIconUrl = smallIconUrl;
            // Both flags are fixed at construction from whether the matching URL is null or empty.
            this.hasSmallIcon = !TextUtils.isEmpty(this.smallIconUrl);
            this.hasBackground = !TextUtils.isEmpty(this.backgroundUrl);
        }
    }

    public static class TextConfig {
        public final String bindDescription;
        public final String switchDescription;
        public final String loadConfirmDescription;

        public TextConfig(String bindDescription, String switchDescription, String loadConfirmDescription) {
            this.bindDescription = bindDescription;
            this.switchDescription = switchDescription;
            this.loadConfirmDescription = loadConfirmDescription;
        }
    }

    // Hands every provider's background and small icon to the loader on a worker thread, once.
    public synchronized void reportIcons(final Activity activity, final String appKey) {
        // The flag becomes true only when the worker thread finishes its loop over the providers.
        if (reported) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                for (ProviderConfig pc : providers.values()) {
                    // Providers without an icon are skipped, and both URLs are passed to the
                    // loader even when one of them is empty.
                    if ((pc == null) || (pc.icon == null)) {
                        continue;
                    }

                    IconLoader.load(activity, appKey, pc.icon.backgroundUrl);
                    IconLoader.load(activity, appKey, pc.icon.smallIconUrl);
                }
                reported = true;
            }
        }
        ).start();
    }

    public void putProvider(@NonNull LoginType type, ProviderConfig config) {
        if (type == null || config == null) {
            return;
        }
        // Removing and then putting replaces any earlier config for this type in the map;
        // orderedProviders gets the config appended on every call.
        providers.remove(type);
        providers.put(type, config);
        orderedProviders.add(config);
    }
}
