/*
 * Holds one GameConfig2 and answers per-login-type lookups from it, along with page entries,
 * bound-account info and a per-action entry throttle. Most getters first check config for null,
 * then look up the ProviderConfig for a LoginType in config.providers. When a step is missing they
 * return null, false, an empty list or another fallback, and the default differs by getter:
 * isPaymentEnabled and isTestMode report true without a config. setConfig installs a config, and
 * clear drops it together with the page entries and throttle times. bindInfos and pageEntries are
 * guarded by the instance lock, while config, configLoaded and lastEnterTimes are read without it.
 */
package com.netease.mpay.oversea.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.util.Logger;
import com.netease.mpay.oversea.config.GameConfig2;
import com.netease.mpay.oversea.data.model.account.PageEntry;
import com.netease.mpay.oversea.login.data.model.UserInfo;
import com.netease.mpay.oversea.common.image.loader.IconLoader;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.widget.WindowUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 存储配置信息
 */
public class ChannelConfigManager {
    /**
     * Null until setConfig receives a non-null config; clear sets it back to null.
     */
    private GameConfig2 config;
    /**
     * Records whether config was non-null at the last setConfig; clear resets it to false.
     */
    private boolean configLoaded = false;
    public AtomicBoolean ready = new AtomicBoolean(true);
    /**
     * Set once a login has been reported to the game in this process.
     */
    public final AtomicBoolean loggedIn = new AtomicBoolean(false);
    /**
     * Keyed by user id, and touched only inside synchronized methods.
     */
    private final HashMap<String, UserInfo> bindInfos = new HashMap<>();

    /**
     * Created lazily by putEntry, so getEntry must cope with it still being null.
     */
    private HashMap<String, PageEntry> pageEntries;
    /**
     * Maps an action name to the elapsedRealtime millisecond at which isEnterAllowed last let that
     * action through.
     */
    private HashMap<String, Long> lastEnterTimes = new HashMap<>();

    public Drawable loadDrawable(Context context, String channel, LoginType channelType) {
        Drawable result = null;
        // Both icon loaders require a config whose reported flag is set; without it no drawable is
        // produced.
        if (config == null
                || !config.reported
                || context == null
                || TextUtils.isEmpty(channel)
                || channelType == null) {
            return result;
        }
        GameConfig2.ProviderConfig pc = config.providers.get(channelType);
        if (pc == null) {
            return result;
        }
        GameConfig2.IconConfig iconConfig = pc.icon;
        if (iconConfig == null) {
            return result;
        }
        // Only the background image is drawn here; small icons go through loadSizedDrawable.
        if (!iconConfig.hasBackground)
            return result;
        // The bitmap is requested at the button width and height taken from dimension resources,
        // so its size follows the device density.
        Bitmap bitmap = IconLoader.loadBitmap(context,
                channel,
                iconConfig.backgroundUrl,
                context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__button_width_254),
                context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__button_height_44));
        if (bitmap == null)
            return result;
        result = WindowUtil.bitmapToDrawable(context, bitmap);
        return result;
    }

    /**
     * Applies the same checks as loadDrawable, but draws the small icon at a width and height
     * chosen by the caller.
     */
    public Drawable loadSizedDrawable(Context context, String channel, LoginType channelType, int width, int height) {
        Drawable result = null;
        if (config == null
                || !config.reported
                || context == null
                || TextUtils.isEmpty(channel)
                || channelType == null) {
            return result;
        }
        GameConfig2.ProviderConfig pc = config.providers.get(channelType);
        if (pc == null) {
            return result;
        }
        GameConfig2.IconConfig iconConfig = pc.icon;
        if (iconConfig == null) {
            return result;
        }
        if (!iconConfig.hasSmallIcon)
            return result;
        Bitmap bitmap = IconLoader.loadBitmap(context,
                channel,
                iconConfig.smallIconUrl,
                width,
                height);
        if (bitmap == null)
            return result;
        result = WindowUtil.bitmapToDrawable(context, bitmap);
        return result;
    }

    /**
     * With no config a fresh default ServerList is returned instead of null; otherwise
     * config.serverList is returned as stored.
     */
    public GameConfig2.ServerList getStyle(){
        if(config == null){
            return new GameConfig2.ServerList();
        }
        return config.serverList;
    }

    /**
     * Before any putEntry the result is a new empty PageEntry; after that an unknown tag gives
     * null, so callers must handle both cases.
     */
    public synchronized PageEntry getEntry(String pageTag){
        if(pageEntries == null){
            return new PageEntry();
        }
        return pageEntries.get(pageTag);
    }

    /**
     * The bound accounts last fetched for this user, or null.
     */
    public synchronized UserInfo getBindInfo(String userId) {
        return bindInfos.get(userId);
    }

    public synchronized void setBindInfo(String userId, UserInfo info) {
        bindInfos.put(userId, info);
    }

    public void setConfig(GameConfig2 config) {
        this.config = config;
        configLoaded = this.config != null;
    }

    /**
     * Storing under an existing tag replaces its entry, and the map is created on first use.
     */
    public synchronized void putEntry(String pageTag, PageEntry entry){
        if(pageEntries == null){
            pageEntries = new HashMap<>();
        }else{
            pageEntries.remove(pageTag);
        }
        pageEntries.put(pageTag, entry);
    }

    /**
     * Throttles repeated entries per action. A call within 2000 ms of the last accepted call for
     * the same action is refused and does not refresh the stored time, so the window counts from
     * the last accepted entry. For example, accepted at 10000 ms, refused at 11500, accepted again
     * at 12000. A null type or empty action name is always allowed and never recorded.
     */
    public boolean isEnterAllowed(ActionType type){
        String action = null;
        if(type != null)
            action = type.getActionName();
        if(TextUtils.isEmpty(action)){
            return true;
        }
        Long lastTime = lastEnterTimes.get(action);
        // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or extend the
        // window.
        if(lastTime!=null && SystemClock.elapsedRealtime() - lastTime < 2000){
            Logger.log("Enter " + action + " too frequent");
            return false;
        }else{
            lastEnterTimes.put(action, SystemClock.elapsedRealtime());
        }
        return true;
    }

    /**
     * 渠道是否启用
     */
    public boolean isChannelEnabled(LoginType lt){
        // Reports false both when no config is set and when the type has no provider.
        if(config != null
                && config.providers.get(lt) != null) {
            return config.providers.get(lt).enabled;
        }
        return false;
    }
    public String getChannelValue(LoginType lt){
        if (config == null) {
            return null;
        }
        GameConfig2.ProviderConfig pc = config.providers.get(lt);
        if(pc == null){
            return null;
        }
        return pc.url;
    }
    /**
     * False until setConfig receives a non-null config, and false again after clear.
     */
    public boolean isConfigLoaded(){
        return configLoaded;
    }

    /**
     * Like the other lookups, a provider missing for this type yields null.
     */
    public ArrayList<String> getChannelItems(LoginType lt) {
        if (config == null) {
            return null;
        }
        GameConfig2.ProviderConfig pc = config.providers.get(lt);
        if (pc == null) {
            return null;
        }
        return pc.permissions;
    }

    /**
     * Without a config this reports true; with one, both configLoaded and config.bindingEnabled
     * must hold.
     */
    public boolean isPaymentEnabled(){
        if (config == null) {
            return true;
        }
        return configLoaded && config.bindingEnabled;
    }
    /**
     * Returns the icon's bindText, and null when the type, config, provider or icon is missing.
     */
    public String getChannelKey(LoginType lt){
        if(lt == null)
            return null;
        if (config == null) {
            return null;
        }
        GameConfig2.ProviderConfig pc = config.providers.get(lt);
        if(pc == null || pc.icon == null){
            return null;
        }
        return pc.icon.bindText;
    }
    /**
     * Reports config.apiLogout, and false when no config is set.
     */
    public boolean isDebug(){
        if (config == null) {
            return false;
        }
        return config.apiLogout;
    }
    /**
     * Returns null when no config has been set.
     */
    public String getChannelSecret(LoginType lt){
        if(lt == null)
            return null;
        if (config == null) {
            return null;
        }
        GameConfig2.ProviderConfig pc = config.providers.get(lt);
        if(pc == null || pc.icon == null){
            return null;
        }
        return pc.icon.text;
    }
    /**
     * Returns config.jsbridgeWhitelist itself, not a copy, so a caller's changes to the list reach
     * the stored config.
     */
    public ArrayList<String> getOrderedChannels(){
        if (config == null) {
            return null;
        }
        return config.jsbridgeWhitelist;
    }

    /**
     * Color strings that Color.parseColor rejects return null instead of propagating the
     * exception; so does a missing config.
     */
    public Integer getChannelColor(LoginType lt){
        if(lt == null)
            return null;
        if (config == null) {
            return null;
        }
        GameConfig2.ProviderConfig pc = config.providers.get(lt);
        if(pc == null || pc.icon == null){
            return null;
        }
        if(TextUtils.isEmpty(pc.icon.color)){
            return null;
        }else{
            // Color.parseColor takes forms such as "#RRGGBB" and "#AARRGGBB"; "#FF0000" yields
            // 0xFFFF0000, the int -65536.
            try{
                return Color.parseColor(pc.icon.color);
            }catch(Exception e){
                return null;
            }
        }
    }

    /**
     * Without a config this returns a new empty list, so callers get a non-null value only in that
     * case; otherwise it returns config.urlSchemeWhitelist as stored.
     */
    public ArrayList<String> getSupportedChannels(){
        if (config == null) {
            return new ArrayList<String>();
        }
        return config.urlSchemeWhitelist;
    }
    /**
     * Reports true when no config is set; otherwise it returns config.verifyStatus.
     */
    public boolean isTestMode(){
        if(config == null){
            return true;
        }
        return config.verifyStatus;
    }
    public boolean isGoogleGamesEnabled(){
        if(config == null){
            return false;
        }
        GameConfig2.ProviderConfig pc = config.providers.get(LoginType.GOOGLE);
        // Only a GOOGLE provider whose apiType equals "games" exactly (case-sensitive) counts, and
        // its enabled flag is then returned.
        if(pc != null && !TextUtils.isEmpty(pc.apiType) && pc.apiType.equals("games")){
            return pc.enabled;
        }
        return false;
    }
    public boolean isLogEnabled(){
        // Reports config.unbindEnabled, and false when no config is set.
        if (config == null) {
            return false;
        }
        return config.unbindEnabled;
    }
    /**
     * 获取Provider配置列表
     */
    public ArrayList<GameConfig2.ProviderConfig> getChannelInfos() {
        if (config == null) {
            return new ArrayList<>();
        }
        return config.orderedProviders;
    }
    public GameConfig2.TextConfig getSettings() {
        // Returns null instead of a default TextConfig when no config is set.
        if (config == null) {
            return null;
        }
        return config.text;
    }
    /**
     * The four wrappers below call getChannelValue for a fixed login type, so each returns that
     * provider's url or null.
     */
    public String getInheritChannelValue(){
        return getChannelValue(LoginType.INHERIT);
    }
    public String getSteamChannelValue(){
        return getChannelValue(LoginType.STEAM);
    }
    public String getPsnChannelValue(){
        return getChannelValue(LoginType.PSN);
    }
    public String getDmmChannelValue(){
        return getChannelValue(LoginType.DMM);
    }
    public boolean isCompatMode(){
        if (config == null) {
            return false;
        }
        // True only when loginStyle equals 2.
        return config.loginStyle == 2 ? true : false;
    }

    /**
     * After clear, both maps exist and are empty, and every config-based getter falls back to its
     * no-config default until setConfig runs again; bindInfos is left as it was.
     */
    public void clear(){
        if(lastEnterTimes != null){
            lastEnterTimes.clear();
        }else{
            lastEnterTimes =  new HashMap<>();
        }
        if(pageEntries != null){
            pageEntries.clear();
        }else{
            pageEntries = new HashMap<>();
        }
        this.configLoaded = false;
        this.config = null;
    }


}
