package com.netease.ntunisdk;

public final class R {
    public static final class anim {
        public static final int tw__accelerate_cubic = 2130771980;
        public static final int tw__slide_out = 2130771981;
    }
    public static final class plurals {
        public static final int tw__time_hours = 2131820544;
        public static final int tw__time_mins = 2131820545;
        public static final int tw__time_secs = 2131820546;
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {2130837764, 2130837766, 2130837767};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {2130837763, 2130837765, 2130837768};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }
    public static final class xml {
        public static final int share_twitter_file_paths = 2131623938;
    }
    public static final class style {
        public static final int unisdk_webview_dialog = 2131493239;
        public static final int unisdk_protocol_dialog = 2131493238;
    }
    public static final class string {
        public static final int unisdk_protocol_confirm = 2131427374;
        public static final int unisdk_protocol_title = 2131427376;
        public static final int unisdk_protocol_reject = 2131427375;
        public static final int unisdk_protocol_accept = 2131427373;
        public static final int common_google_play_services_enable_button = 2131427529;
        public static final int common_google_play_services_enable_text = 2131427530;
        public static final int common_google_play_services_enable_title = 2131427531;
        public static final int common_google_play_services_install_button = 2131427532;
        public static final int common_google_play_services_install_text = 2131427533;
        public static final int common_google_play_services_install_title = 2131427534;
        public static final int common_google_play_services_notification_ticker = 2131427536;
        public static final int common_google_play_services_unknown_issue = 2131427537;
        public static final int common_google_play_services_unsupported_text = 2131427538;
        public static final int common_google_play_services_update_button = 2131427539;
        public static final int common_google_play_services_update_text = 2131427540;
        public static final int common_google_play_services_update_title = 2131427541;
        public static final int common_google_play_services_updating_text = 2131427542;
        public static final int common_google_play_services_wear_update_text = 2131427543;
        public static final int common_open_on_phone = 2131427544;
        public static final int common_signin_button_text = 2131427545;
        public static final int common_signin_button_text_long = 2131427546;
        public static final int unisdk_lbs_permission_deny = 2131427547;
        public static final int unisdk_lbs_permission_deny_dialog_pos_btn = 2131427548;
        public static final int unisdk_lbs_permission_deny_more = 2131427549;
        public static final int unisdk_lbs_permission_message = 2131427550;
        public static final int common_google_play_services_notification_channel_name = 2131427535;
    }
    public static final class layout {
        public static final int unisdk_protocol_view = 2131296311;
        public static final int unisdk_webview_progressdialog = 2131296312;
    }
    public static final class integer {
        public static final int google_play_services_version = 2131230725;
    }
    public static final class id {
        public static final int progressBar1 = 2131165277;
        public static final int unisdk_protocol_right_btn = 2131165336;
        public static final int unisdk_protocol_tv = 2131165339;
        public static final int unisdk_protocol_page_tv = 2131165333;
        public static final int unisdk_protocol_logo_iv = 2131165332;
        public static final int unisdk_protocol_top_layout = 2131165338;
        public static final int unisdk_protocol_accept_ll = 2131165327;
        public static final int unisdk_protocol_reject_ll = 2131165335;
        public static final int unisdk_protocol_accept_btn = 2131165326;
        public static final int unisdk_protocol_reject_btn = 2131165334;
        public static final int unisdk_protocol_title_tv = 2131165337;
        public static final int unisdk_protocol_left_btn = 2131165331;
        public static final int unisdk_protocol_botttom_layout = 2131165328;
        public static final int protocol_center_layout = 2131165281;
        public static final int unisdk_protocol_confirm_ll = 2131165330;
        public static final int protocol_agree_tv = 2131165280;
        public static final int unisdk_protocol_confirm_btn = 2131165329;
        public static final int none = 2131165267;
        public static final int auto = 2131165453;
        public static final int dark = 2131165454;
        public static final int icon_only = 2131165455;
        public static final int wide = 2131165458;
        public static final int light = 2131165456;
        public static final int standard = 2131165457;
        public static final int adjust_width = 2131165452;
        public static final int adjust_height = 2131165451;
    }
    public static final class drawable {
        public static final int common_google_signin_btn_icon_light = 2131099944;
        public static final int common_full_open_on_phone = 2131099960;
        public static final int common_google_signin_btn_text_light_focused = 2131099952;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099954;
        public static final int common_google_signin_btn_text_dark_focused = 2131099948;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099941;
        public static final int common_google_signin_btn_text_disabled = 2131099950;
        public static final int common_google_signin_btn_text_dark = 2131099947;
        public static final int common_google_signin_btn_icon_light_normal = 2131099946;
        public static final int common_google_signin_btn_text_light_normal_background = 2131099957;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131099956;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131099955;
        public static final int common_google_signin_btn_text_light = 2131099951;
        public static final int googleg_standard_color_18 = 2131099959;
        public static final int googleg_disabled_color_18 = 2131099958;
        public static final int unisdk_protocol_left = 2131099760;
        public static final int unisdk_protocol_line = 2131099762;
        public static final int unisdk_protocol_left_white = 2131099761;
        public static final int unisdk_webview_close = 2131099772;
        public static final int unisdk_protocol_logo_long = 2131099767;
        public static final int unisdk_protocol_right = 2131099770;
        public static final int unisdk_protocol_logo = 2131099763;
        public static final int unisdk_protocol_green_btn_selector = 2131099759;
        public static final int unisdk_protocol_right_white = 2131099771;
        public static final int common_google_signin_btn_icon_disabled = 2131099943;
        public static final int common_google_signin_btn_icon_dark = 2131099940;
        public static final int unisdk_protocol_red_btn_selector = 2131099769;
        public static final int common_google_signin_btn_text_light_normal = 2131099953;
        public static final int common_google_signin_btn_icon_light_focused = 2131099945;
        public static final int common_google_signin_btn_text_dark_normal = 2131099949;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099942;
    }
    public static final class dimen {
        public static final int unisdk_protocol_view_btn_width = 2131034225;
        public static final int unisdk_protocol_view_top_height = 2131034226;
        public static final int unisdk_protocol_view_bottom_height = 2131034224;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark_default = 2130968751;
        public static final int common_google_signin_btn_text_dark_focused = 2130968753;
        public static final int unisdk_protocol_color_light_red = 2130968669;
        public static final int unisdk_protocol_color_dark_red = 2130968667;
        public static final int common_google_signin_btn_tint = 2130968760;
        public static final int common_google_signin_btn_text_dark_disabled = 2130968752;
        public static final int unisdk_protocol_color_white = 2130968670;
        public static final int common_google_signin_btn_text_light_focused = 2130968758;
        public static final int common_google_signin_btn_text_light_pressed = 2130968759;
        public static final int common_google_signin_btn_text_dark_pressed = 2130968754;
        public static final int unisdk_protocol_color_light_green = 2130968668;
        public static final int unisdk_protocol_color_dark_green = 2130968666;
        public static final int common_google_signin_btn_text_light_disabled = 2130968757;
        public static final int common_google_signin_btn_text_light_default = 2130968756;
        public static final int common_google_signin_btn_text_dark = 2130968750;
        public static final int common_google_signin_btn_text_light = 2130968755;
    }
    public static final class bool {
        public static final int unisdk_common_isTablet = 2130903045;
    }
    public static final class attr {
        public static final int scopeUris = 2130837768;
        public static final int colorScheme = 2130837765;
        public static final int circleCrop = 2130837764;
        public static final int imageAspectRatioAdjust = 2130837767;
        public static final int imageAspectRatio = 2130837766;
        public static final int buttonSize = 2130837763;
    }
}
