package com.netease.mpay.oversea.scan;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int netease_mpay_oversea_codescanner__alert_dialog_background = 0x7f06011a;

        public static final int netease_mpay_oversea_codescanner__confirm_back_background = 0x7f06011b;

        public static final int netease_mpay_oversea_codescanner__confirm_icon = 0x7f06011c;

        public static final int netease_mpay_oversea_codescanner__confirm_titlbar_background = 0x7f06011d;

        public static final int netease_mpay_oversea_codescanner__ic_back = 0x7f06011e;

        public static final int netease_mpay_oversea_codescanner__ic_back_black = 0x7f06011f;

        public static final int netease_mpay_oversea_codescanner__scanner_back_background = 0x7f060120;

        public static final int netease_mpay_oversea_codescanner__scanner_confirm_btn_selector = 0x7f060121;

        public static final int netease_mpay_oversea_codescanner__title_bar_back = 0x7f060122;
    }

    public static final class id {
        private id() {
        }

        public static final int netease_mpay_oversea__codescanner_alert_btn_negative = 0x7f070101;

        public static final int netease_mpay_oversea__codescanner_alert_btn_positive = 0x7f0700ff;

        public static final int netease_mpay_oversea__codescanner_alert_message = 0x7f0700fe;

        public static final int netease_mpay_oversea__codescanner_alert_sep = 0x7f070100;

        public static final int netease_mpay_oversea__codescanner_confirm_negative = 0x7f070105;

        public static final int netease_mpay_oversea__codescanner_confirm_positive = 0x7f070104;

        public static final int netease_mpay_oversea__codescanner_confirm_tip = 0x7f070103;

        public static final int netease_mpay_oversea__codescanner_title_bar_back = 0x7f070108;

        public static final int netease_mpay_oversea__codescanner_title_bar_back_ic = 0x7f070109;

        public static final int netease_mpay_oversea__codescanner_title_bar_title = 0x7f07010a;

        public static final int netease_mpay_oversea__codescanner_titlebar = 0x7f070102;

        public static final int netease_mpay_oversea__codescanner_titlebar_root = 0x7f070107;

        public static final int progress = 0x7f070106;

        public static final int root_view = 0x7f0700e8;
    }

    public static final class layout {
        private layout() {
        }

        public static final int netease_mpay_oversea_codescanner__alert_dialog = 0x7f090056;

        public static final int netease_mpay_oversea_codescanner__confirm_login_layout = 0x7f090057;

        public static final int netease_mpay_oversea_codescanner__scanner_layout = 0x7f090058;

        public static final int netease_mpay_oversea_codescanner__title_bar = 0x7f090059;
    }

    public static final class raw {
        private raw() {
        }

        public static final int netease_mpay_codescanner_scanner_shutter = 0x7f100000;
    }

    public static final class string {
        private string() {
        }

        public static final int netease_mpay_oversea__codescanner_confirm_cancel = 0x7f0b00b5;

        public static final int netease_mpay_oversea__codescanner_confirm_login = 0x7f0b00b4;

        public static final int netease_mpay_oversea__codescanner_confirm_tip = 0x7f0b00b2;

        public static final int netease_mpay_oversea__codescanner_err = 0x7f0b00b1;
        public static final int netease_mpay_oversea__codescanner_login_confirm = 0x7f0b00b3;

        public static final int netease_mpay_oversea__codescanner_network_err_no_perr_certificate = 0x7f0b00bb;

        public static final int netease_mpay_oversea__codescanner_network_err_no_perr_certificate_date_error = 0x7f0b00bc;

        public static final int netease_mpay_oversea__codescanner_network_err_others = 0x7f0b00ba;

        public static final int netease_mpay_oversea__codescanner_ok = 0x7f0b00b8;

        public static final int netease_mpay_oversea__codescanner_outdated_qrcode = 0x7f0b00b7;

        public static final int netease_mpay_oversea__codescanner_permission_deny = 0x7f0b00bf;

        public static final int netease_mpay_oversea__codescanner_permission_go_setting = 0x7f0b00c1;

        public static final int netease_mpay_oversea__codescanner_permission_unrationable = 0x7f0b00c0;
        public static final int netease_mpay_oversea__codescanner_scan = 0x7f0b00b9;

        public static final int netease_mpay_oversea__codescanner_scan_error = 0x7f0b00bd;

        public static final int netease_mpay_oversea__codescanner_scan_error_illegal_param = 0x7f0b00be;

        public static final int netease_mpay_oversea__codescanner_scan_repeat = 0x7f0b00b6;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int netease_mpay_oversea__codescanner_alert_divider = 0x7f0500f3;

        public static final int netease_mpay_oversea__codescanner_alert_font_size = 0x7f0500f2;

        public static final int netease_mpay_oversea__codescanner_alert_height = 0x7f0500ef;

        public static final int netease_mpay_oversea__codescanner_alert_width = 0x7f0500ee;

        public static final int netease_mpay_oversea__codescanner_button_height_53 = 0x7f0500f4;

        public static final int netease_mpay_oversea__codescanner_confirm_btn_font_size = 0x7f0500ea;

        public static final int netease_mpay_oversea__codescanner_confirm_btn_height = 0x7f0500e8;

        public static final int netease_mpay_oversea__codescanner_confirm_btn_negative_bottom_margin = 0x7f0500ec;

        public static final int netease_mpay_oversea__codescanner_confirm_btn_negative_top_margin = 0x7f0500eb;

        public static final int netease_mpay_oversea__codescanner_confirm_btn_top_margin = 0x7f0500e7;

        public static final int netease_mpay_oversea__codescanner_confirm_icon_height = 0x7f0500e3;

        public static final int netease_mpay_oversea__codescanner_confirm_icon_top_margin = 0x7f0500e4;

        public static final int netease_mpay_oversea__codescanner_confirm_icon_width = 0x7f0500e2;

        public static final int netease_mpay_oversea__codescanner_confirm_msg_font_size = 0x7f0500e6;

        public static final int netease_mpay_oversea__codescanner_confirm_msg_top_margin = 0x7f0500e5;

        public static final int netease_mpay_oversea__codescanner_confrim_btn_horizontal_margin = 0x7f0500e9;

        public static final int netease_mpay_oversea__codescanner_padding_20 = 0x7f0500f0;

        public static final int netease_mpay_oversea__codescanner_padding_45 = 0x7f0500f1;

        public static final int netease_mpay_oversea__codescanner_radius_3 = 0x7f0500ed;

        public static final int netease_mpay_oversea__codescanner_title_bar_back_margin = 0x7f0500f6;

        public static final int netease_mpay_oversea__codescanner_title_bar_back_size = 0x7f0500f5;

        public static final int netease_mpay_oversea__codescanner_title_bar_font_size = 0x7f0500f7;

        public static final int netease_mpay_oversea__codescanner_title_bar_height = 0x7f0500f8;
    }

    public static final class color {
        private color() {
        }

        public static final int netease_mpay_codescanner__background_color_title_bar = 0x7f0400a5;

        public static final int netease_mpay_codescanner__background_color_title_bar_pressed = 0x7f0400a6;

        public static final int netease_mpay_codescanner__titlebar_confirm_background_pressed = 0x7f0400aa;

        public static final int netease_mpay_codescanner__titlebar_confirm_end_color = 0x7f0400ad;

        public static final int netease_mpay_codescanner__titlebar_confirm_font_color = 0x7f0400ab;

        public static final int netease_mpay_codescanner__titlebar_confirm_start_color = 0x7f0400ac;

        public static final int netease_mpay_codescanner__titlebar_scanner_background = 0x7f0400a7;

        public static final int netease_mpay_codescanner__titlebar_scanner_background_pressed = 0x7f0400a9;

        public static final int netease_mpay_codescanner__titlebar_scanner_font_color = 0x7f0400a8;

        public static final int netease_mpay_oversea__codescanner_alert_background_color = 0x7f0400a1;

        public static final int netease_mpay_oversea__codescanner_alert_btn_font_color = 0x7f0400a4;

        public static final int netease_mpay_oversea__codescanner_alert_divider = 0x7f0400a3;

        public static final int netease_mpay_oversea__codescanner_alert_font_color = 0x7f0400a2;

        public static final int netease_mpay_oversea__codescanner_background_color_finder_transparent = 0x7f04009b;

        public static final int netease_mpay_oversea__codescanner_confirm_btn_background_normal = 0x7f04009f;

        public static final int netease_mpay_oversea__codescanner_confirm_btn_background_pressed = 0x7f0400a0;

        public static final int netease_mpay_oversea__codescanner_confirm_btn_negative_color = 0x7f04009e;

        public static final int netease_mpay_oversea__codescanner_confirm_btn_positive_color = 0x7f04009d;

        public static final int netease_mpay_oversea__codescanner_confirm_msg_font_color = 0x7f04009c;
    }

    public static final class style {
        private style() {
        }

        public static final int NeteaseCodeScanner_Transparent = 0x7f0c0185;
    }

}
