/*
 * Pairs a login channel with caller data and works out how each channel's login button looks.
 * ChannelStyle.forChannel maps a LoginType to a fixed set of drawable, string and colour resource
 * ids. The three button factories each take one of those ids. When a skin is active they map it
 * through SkinManager. They fall back to the app's own resources if the skin has no Resources
 * object. The session state can override the drawable, text or colour for a channel, and an
 * override always wins over the style. Every factory returns a ButtonInfo, and ChannelHint and
 * ChannelState wrap one with a label and display flags.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.skin.SkinManager;
import com.netease.mpay.oversea.widget.WindowUtil;

/**
 * Generic holder that ties a channel to any payload. The channel is fixed at construction, while
 * data stays public and reassignable.
 */
public class ChannelItem<Data> {
    public Data data;
    public final LoginType channel;

    public ChannelItem(LoginType channel, Data data) {
        this.data = data;
        this.channel = channel;
    }

    /**
     * Result of the button factories: text, drawable and text colour.
     */
    public static class ButtonInfo {
        private Drawable icon;
        private String text;
        private int textColor;

        public ButtonInfo(String text, Drawable icon) {
            // The two-argument form stores -1 as the colour; createSmallButton uses this form, so
            // its buttons always carry -1.
            this(text, icon, -1);
        }

        public ButtonInfo(String text, Drawable icon, int textColor) {
            this.icon = icon;
            this.text = text;
            this.textColor = textColor;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }

        public int getTextColor() {
            return textColor;
        }
    }

    /**
     * Five resource ids per channel. The constructor takes them in the order icon, background,
     * login button, text, font colour, which differs from the field order, so check arguments by
     * position. Some channels put -1 in a slot instead of a resource id: the GUEST background, the
     * INHERIT icon and the MORE background.
     */
    public static class ChannelStyle {
        public final int iconRes;
        public final int loginButtonRes;
        public final int textRes;
        public final int backgroundRes;
        public final int fontColorRes;
        ChannelStyle(int iconRes, int backgroundRes, int loginButtonRes, int textRes, int fontColorRes) {
            this.iconRes = iconRes;
            this.loginButtonRes = loginButtonRes;
            this.textRes = textRes;
            this.backgroundRes = backgroundRes;
            this.fontColorRes = fontColorRes;
        }

        /**
         * Returns a new instance on each call. Switching on a null enum throws
         * NullPointerException, so channel must not be null. Any type without its own case, for
         * example a new LoginType, gets the generic default resources.
         */
        public static ChannelStyle forChannel(LoginType channel) {
            switch (channel) {
                case GUEST:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_guest_small, -1,
                            R.drawable.netease_mpay_oversea__btn_login_guest, R.string.netease_mpay_oversea__guest, R.color.netease_mpay_oversea__button_font_03);
                case GOOGLE:
                    // The GOOGLE style is decided at call time by session state. With Play Games
                    // enabled it uses the Play Games drawables, label and font colour 03;
                    // otherwise it uses the plain Google ones with font colour 02.
                    if (SdkManager.getSessionState().isGoogleGamesEnabled()) {
                        return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_googleplay_small, R.drawable.netease_mpay_oversea__btn_googleplay,
                                R.drawable.netease_mpay_oversea__btn_login_googleplay, R.string.netease_mpay_oversea__google_play_games, R.color.netease_mpay_oversea__button_font_03);
                    } else {
                        return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_google_small, R.drawable.netease_mpay_oversea__btn_google,
                                R.drawable.netease_mpay_oversea__btn_login_google, R.string.netease_mpay_oversea__google, R.color.netease_mpay_oversea__button_font_02);
                    }
                case FACEBOOK:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_facebook_small, R.drawable.netease_mpay_oversea__btn_facebook,
                            R.drawable.netease_mpay_oversea__btn_login_facebook, R.string.netease_mpay_oversea__facebook, R.color.netease_mpay_oversea__button_font_03);
                case TWITTER:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_twitter_small, R.drawable.netease_mpay_oversea__btn_twitter,
                            R.drawable.netease_mpay_oversea__btn_login_twitter, R.string.netease_mpay_oversea__twitter, R.color.netease_mpay_oversea__button_font_03);
                case LINE:
                // LINE and LINE_GAME share one style.
                case LINE_GAME:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_line_small, R.drawable.netease_mpay_oversea__btn_line,
                            R.drawable.netease_mpay_oversea__btn_login_line, R.string.netease_mpay_oversea__line, R.color.netease_mpay_oversea__button_font_03);
                case STEAM:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_steam_small, R.drawable.netease_mpay_oversea__btn_steam,
                            R.drawable.netease_mpay_oversea__btn_login_steam, R.string.netease_mpay_oversea__steam, R.color.netease_mpay_oversea__button_font_03);
                case PSN:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_psn_small, R.drawable.netease_mpay_oversea__btn_psn,
                            R.drawable.netease_mpay_oversea__btn_login_psn, R.string.netease_mpay_oversea__psn, R.color.netease_mpay_oversea__button_font_03);
                case NINTENDO:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_nintendo_small, R.drawable.netease_mpay_oversea__btn_nintendo,
                            R.drawable.netease_mpay_oversea__btn_login_nintendo, R.string.netease_mpay_oversea__nintendo, R.color.netease_mpay_oversea__button_font_03);
                case WECHAT:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_wechat_small, R.drawable.netease_mpay_oversea__btn_wechat,
                            R.drawable.netease_mpay_oversea__btn_login_wechat, R.string.netease_mpay_oversea__wechat, R.color.netease_mpay_oversea__button_font_03);
                case DMM:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_dmm_small, R.drawable.netease_mpay_oversea__btn_dmm,
                            R.drawable.netease_mpay_oversea__btn_login_dmm, R.string.netease_mpay_oversea__dmm, R.color.netease_mpay_oversea__button_font_03);
                case AMAZON:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_amazon_small, R.drawable.netease_mpay_oversea__btn_amazon,
                            R.drawable.netease_mpay_oversea__btn_login_amazon, R.string.netease_mpay_oversea__amazon, R.color.netease_mpay_oversea__button_font_01);
                case INHERIT:
                    return new ChannelStyle(-1, R.drawable.netease_mpay_oversea__btn_transfer, R.drawable.netease_mpay_oversea__btn_login_transfer,
                            R.string.netease_mpay_oversea__inherit, R.color.netease_mpay_oversea__button_font_03);
                case MORE:
                    // For MORE the icon slot holds the portrait button drawable and the
                    // login-button slot holds the landscape one.
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__btn_login_more_portrait, -1, R.drawable.netease_mpay_oversea__btn_login_more_landscape,
                            R.string.netease_mpay_oversea__login_channel_more, R.color.netease_mpay_oversea__button_font_03);
                default:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__ic_default, R.drawable.netease_mpay_oversea__button_default,
                            R.drawable.netease_mpay_oversea__button_default, R.string.netease_mpay_oversea__unknown, R.color.netease_mpay_oversea__button_font_01);
            }
        }
    }

    /**
     * Builds the small icon button. A custom drawable from session state, scaled to the icon_30
     * dimension on both sides, is used first. Failing that, the style's icon is loaded from skin
     * or app resources. The label comes from getChannelKey, or the style's text resource if that
     * is empty. No colour is set.
     */
    public static ButtonInfo createSmallButton(Activity activity, LoginType channel) {
        Resources res = SkinManager.getInstance().getResources(activity);
        // This first res is used only to read the icon size; it is replaced below before any
        // drawable or string is loaded.
        int px = res.getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_30);
        Drawable customIcon = SdkManager.getSessionState().loadSizedDrawable(activity, SdkManager.getInstance().getGameId(), channel, px, px);
        ChannelStyle style = ChannelStyle.forChannel(channel);
        int iconId = style.iconRes;

        Resources skinRes = null;
        if (SkinManager.getInstance().isSkinActive()) {
            // With a skin active, the id is mapped into the skin's resources. A mapped id of 0
            // makes the code load the unmapped id from res instead of loading from the skin.
            iconId = SkinManager.getInstance().mapResourceId(iconId);
            skinRes = SkinManager.getInstance().getSkinResources();
            res = SkinManager.getInstance().getResources(activity);
        } else {
            skinRes = activity.getResources();
            res = activity.getResources();
        }

        // If the skin is active but has no Resources, everything reverts to the app's resources
        // and the unmapped id, as if no skin were active.
        if (skinRes == null) {
            iconId = style.iconRes;
            res = activity.getResources();
            skinRes = activity.getResources();
        }

        Drawable icon;
        // Precedence is custom drawable, then the unmapped id from res when mapping gave 0, then
        // the mapped id from skinRes. For example, if mapResourceId returns 0, the icon is
        // res.getDrawable(style.iconRes).
        if (customIcon != null) {
            icon = customIcon;
        } else if (iconId == 0) {
            icon = res.getDrawable(style.iconRes);
        } else {
            icon = skinRes.getDrawable(iconId);
        }
        String buttonText = SdkManager.getSessionState().getChannelKey(channel);
        // TextUtils.isEmpty treats both null and "" as missing, so either falls back to the
        // style's string.
        if (TextUtils.isEmpty(buttonText)) {
            buttonText = res.getString(style.textRes);
        }
        return new ButtonInfo(buttonText, icon);
    }

    /**
     * Builds the full-size channel button. It uses the unscaled custom drawable or else the
     * style's background. The label comes from getChannelSecret, and the text colour comes from
     * session state or else the style's font colour.
     */
    public static ButtonInfo createButtonWithBadge(Activity activity, LoginType channel) {
        Resources res;
        Drawable customIcon = SdkManager.getSessionState().loadDrawable(activity, SdkManager.getInstance().getGameId(), channel);
        ChannelStyle style = ChannelStyle.forChannel(channel);
        int backgroundId = style.backgroundRes;

        Resources skinRes = null;
        if (SkinManager.getInstance().isSkinActive()) {
            // The skin mapping, the null-skin fallback and the 0-id fallback work the same way as
            // in createSmallButton, applied to the background id.
            backgroundId = SkinManager.getInstance().mapResourceId(backgroundId);
            skinRes = SkinManager.getInstance().getSkinResources();
            res = SkinManager.getInstance().getResources(activity);
        } else {
            skinRes = activity.getResources();
            res = activity.getResources();
        }

        if (skinRes == null) {
            backgroundId = style.backgroundRes;
            res = activity.getResources();
            skinRes = activity.getResources();
        }

        Drawable background;
        if (customIcon != null) {
            background = customIcon;
        } else if (backgroundId == 0) {
            background = res.getDrawable(style.backgroundRes);
        } else {
            background = skinRes.getDrawable(backgroundId);
        }
        String buttonText = SdkManager.getSessionState().getChannelSecret(channel);
        if (TextUtils.isEmpty(buttonText)) {
            buttonText = res.getString(style.textRes);
        }
        Integer customizedFontColor = SdkManager.getSessionState().getChannelColor(channel);
        // A custom colour is used as given. Otherwise the style's colour resource is resolved
        // against res, which is the skin's resources when a skin is active.
        Integer fontColor = customizedFontColor != null ? customizedFontColor : new Integer(WindowUtil.getColorCompat(res, style.fontColorRes));
        return new ButtonInfo(buttonText, background, fontColor);
    }

    /**
     * Same resolution as createButtonWithBadge, but based on the style's login-button drawable. No
     * session-state drawable can override it; only the label and colour can be customised.
     */
    public static ButtonInfo createCompactButton(Activity activity, LoginType channel) {
        Resources res;
        ChannelStyle style = ChannelStyle.forChannel(channel);
        int loginButtonId = style.loginButtonRes;

        Resources skinRes = null;
        if (SkinManager.getInstance().isSkinActive()) {
            loginButtonId = SkinManager.getInstance().mapResourceId(loginButtonId);
            skinRes = SkinManager.getInstance().getSkinResources();
            res = SkinManager.getInstance().getResources(activity);
        } else {
            skinRes = activity.getResources();
            res = activity.getResources();
        }

        if (skinRes == null) {
            loginButtonId = style.loginButtonRes;
            res = activity.getResources();
            skinRes = activity.getResources();
        }

        // A mapped id of 0 falls back to loading the unmapped login-button id from res.
        Drawable background = loginButtonId == 0 ? res.getDrawable(style.loginButtonRes)
                : skinRes.getDrawable(loginButtonId);
        String buttonText = SdkManager.getSessionState().getChannelSecret(channel);
        if (TextUtils.isEmpty(buttonText)) {
            buttonText = res.getString(style.textRes);
        }
        Integer customizedFontColor = SdkManager.getSessionState().getChannelColor(channel);
        Integer fontColor = customizedFontColor != null ? customizedFontColor : new Integer(WindowUtil.getColorCompat(res, style.fontColorRes));
        return new ButtonInfo(buttonText, background, fontColor);
    }

    /**
     * A button with an optional label; the one-argument constructor leaves the label null.
     */
    public static class ChannelHint {
        public final ButtonInfo button;
        public final String label;
        public ChannelHint(ButtonInfo button) {
            this(button, null);
        }
        public ChannelHint(ButtonInfo button, String label) {
            this.button = button;
            this.label = label;
        }
    }

    /**
     * Immutable snapshot of how a channel entry is drawn: its button, label, and whether it is
     * shown and highlighted.
     */
    public static class ChannelState {
        public final ButtonInfo button;
        public final String label;
        public final boolean visible;
        public final boolean highlighted;

        public ChannelState(ButtonInfo button, String label, boolean visible, boolean highlighted) {
            this.button = button;
            this.label = label;
            this.visible = visible;
            this.highlighted = highlighted;
        }
    }
}
