/*
 * Requests the game configuration and turns the response into a GameConfig2. parseConfig reads the
 * optional game_config object section by section. It reads flags and text first, then builds each
 * known login provider through addProvider, which stores it with putProvider. It then sorts
 * providers by priority and fills the server list and the two whitelists. Any section that is
 * absent leaves the GameConfig2 constructor defaults in place.
 */
package com.netease.mpay.oversea.config;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.http.AuthItem;
import com.netease.mpay.oversea.core.request.BaseRequest;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.login2.SdkAvailability;

public class GameConfigRequest extends BaseRequest {
    private Activity activity;

    public GameConfigRequest(Activity activity) {
        super(0, "/api/games/config");
        this.activity = activity;
    }

    /**
     * Builds one provider from its JSON object; a missing object adds nothing. The provider is
     * enabled only when the server's enable flag, which defaults to true, is set and
     * SdkAvailability reports the provider usable for this type and api_type. So a provider the
     * server enables can still end up disabled locally.
     */
    private void addProvider(GameConfig2 config, JSONObject providerObj, LoginType type) {
        if (providerObj == null) {
            return;
        }
        String apiType = providerObj.optString("api_type", null);
        boolean enable = providerObj.optBoolean("enable", true);
        boolean available = enable && SdkAvailability.isProviderAvailable(activity, type, apiType);
        String url = providerObj.optString("url", null);
        // A missing priority becomes -1, which puts this provider ahead of any provider with a
        // non-negative priority after sorting.
        int priority = providerObj.optInt("priority", -1);

        GameConfig2.ProviderConfig provider;
        JSONObject iconObj = providerObj.optJSONObject("icon");
        // An icon object yields an IconConfig whose missing keys stay null. Without an icon object
        // the provider's icon is null, and reportIcons skips it.
        GameConfig2.IconConfig iconConfig = iconObj == null ? null : new GameConfig2.IconConfig(iconObj.optString("background", null), iconObj.optString("color", null), iconObj.optString("text", null), iconObj.optString("bind_text", null), iconObj.optString("small", null));
        provider = new GameConfig2.ProviderConfig(type, available, url, iconConfig, apiType, priority);
        JSONArray permissions = providerObj.optJSONArray("permissions");
        if (permissions != null) {
            int total = permissions.length();
            for (int idx = 0; idx < total; idx++) {
                // Indexes with no value come back as empty strings and are skipped.
                String permission = permissions.optString(idx);
                if (!TextUtils.isEmpty(permission)) {
                    provider.addPermission(permission);
                }
            }
        }
        config.putProvider(type, provider);
    }

    protected GameConfig2 parseConfig(Context context, JSONObject resultJson) {
        // Every section reads from configJson. When that object is absent, each derived object is
        // null and its section is skipped.
        JSONObject configJson = resultJson.optJSONObject("game_config");
        JSONObject textJson = configJson == null ? null : configJson.optJSONObject("text");
        JSONObject providersJson = configJson == null ? null : configJson.optJSONObject("account_type");
        JSONObject serverListJson = configJson == null ? null : configJson.optJSONObject("server_list");
        JSONArray whitelistScheme = configJson == null ? null : configJson.optJSONArray("jsbridge_whitelist");
        JSONArray whitelistUrl = configJson == null ? null : configJson.optJSONArray("urlscheme_whitelist");

        //匹配游戏配置项--text
        GameConfig2 config = new GameConfig2();
        config.debugMode = readBoolean(configJson, "debug_mode");
        config.verifyStatus = optBoolean(configJson,"verify_status", true);
        config.apiLogout = optBoolean(configJson,"api_logout", false);
        config.loginStyle = optInt(configJson, "login_style", 1);
        // Forced off whatever the response says, overriding the constructor default of true.
        config.bindingEnabled = false;
        if (textJson != null) {
            config.text = new GameConfig2.TextConfig(optString(textJson, "bind_user_description"), optString(textJson, "switch_account_description"), optString(textJson, "load_user_confirm"));
        }

        //匹配游戏配置项--account_type
        if (providersJson != null) {
            addProvider(config, providersJson.optJSONObject("google"), LoginType.GOOGLE);
            addProvider(config, providersJson.optJSONObject("facebook"), LoginType.FACEBOOK);
            addProvider(config, providersJson.optJSONObject("twitter"), LoginType.TWITTER);
            addProvider(config, providersJson.optJSONObject("line"), LoginType.LINE);
            // The line_v1 key maps to LINE_GAME and migrate_code maps to INHERIT. unbind_account
            // is not a provider: it only sets unbindEnabled, which is false when its enable key is
            // missing.
            addProvider(config, providersJson.optJSONObject("line_v1"), LoginType.LINE_GAME);
            addProvider(config, providersJson.optJSONObject("steam"), LoginType.STEAM);
            addProvider(config, providersJson.optJSONObject("psn"), LoginType.PSN);
            addProvider(config, providersJson.optJSONObject("nintendo"), LoginType.NINTENDO);
            addProvider(config, providersJson.optJSONObject("dmm"), LoginType.DMM);
            addProvider(config, providersJson.optJSONObject("amazon"), LoginType.AMAZON);
            addProvider(config, providersJson.optJSONObject("wechat"), LoginType.WECHAT);
            addProvider(config, providersJson.optJSONObject("guest"), LoginType.GUEST);
            JSONObject unbindObj = providersJson.optJSONObject("unbind_account");
            if (unbindObj != null) {
                config.unbindEnabled = unbindObj.optBoolean("enable", false);
            }
            addProvider(config, providersJson.optJSONObject("migrate_code"), LoginType.INHERIT);
        }

        // Runs after all providers are added, so ties keep the order of the addProvider calls
        // above. For example, google with priority 2, facebook with 1 and guest without a priority
        // give guest, facebook, google.
        config.sortProviders();
        //匹配游戏配置项--server_list
        if (serverListJson != null) {
            // Missing keys give an expire of 0 and an empty version string.
            config.serverList.expire = serverListJson.optLong("expire");
            config.serverList.version = serverListJson.optString("version");
            JSONArray domains = serverListJson.optJSONArray("domains");
            if (domains != null) {
                int total = domains.length();
                for (int idx = 0; idx < total; idx++) {
                    String domain = domains.optString(idx);
                    if (!TextUtils.isEmpty(domain)) {
                        config.serverList.domains.add(domain);
                    }
                }
            }
        }

        // Both whitelists take only non-empty entries, and only the urlscheme list is logged.
        if (whitelistScheme != null) {
            int total = whitelistScheme.length();
            for (int idx = 0; idx < total; idx++) {
                String scheme = whitelistScheme.optString(idx);
                if (!TextUtils.isEmpty(scheme)) {
                    config.jsbridgeWhitelist.add(scheme);
                }
            }
        }

        if (whitelistUrl != null) {
            int total = whitelistUrl.length();
            for (int idx = 0; idx < total; idx++) {
                String scheme = whitelistUrl.optString(idx);
                if (!TextUtils.isEmpty(scheme)) {
                    config.urlSchemeWhitelist.add(scheme);
                }
            }
            Logger.log("scheme whitelist:"+config.urlSchemeWhitelist.toString());
        }

        return config;

    }

    @Override
    protected ArrayList<AuthItem> getParams(Context context) {
        ArrayList<AuthItem> params = new ArrayList<AuthItem>();
        return params;
    }

    @Override
    protected Object parseResult(Context context, JSONObject resultJson) {
        return parseConfig(context, resultJson);
    }
}
