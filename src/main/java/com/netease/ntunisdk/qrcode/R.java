package com.netease.ntunisdk.qrcode;

public final class R {
    public static final class string {
        public static final int camera_permission_cancel = 0x7f0b00a8;
        public static final int camera_permission_sure = 0x7f0b00a9;
        public static final int need_camera_permission = 0x7f0b00aa;
        public static final int ntunisdk_camera_tips = 0x7f0b010b;
        public static final int ntunisdk_head_tv = 0x7f0b010c;
        public static final int ntunisdk_scan_fail = 0x7f0b010d;
        public static final int ntunisdk_scan_tips = 0x7f0b010e;
        public static final int ntunisdk_storage_tips = 0x7f0b010f;
        public static final int permission_rationale_tip = 0x7f0b0110;
    }
    public static final class raw {
        public static final int ntunisdk_beep = 0x7f100001;
    }
    public static final class layout {
        public static final int ntunisdk_scanner_land = 0x7f090066;
        public static final int ntunisdk_scanner_port = 0x7f090067;
    }
    public static final class id {
        public static final int btns_layout = 0x7f070143;
        public static final int ntunisdk_auto_focus = 0x7f070144;
        public static final int ntunisdk_decode = 0x7f070145;
        public static final int ntunisdk_decode_failed = 0x7f070146;
        public static final int ntunisdk_decode_succeeded = 0x7f070147;
        public static final int ntunisdk_encode_failed = 0x7f070148;
        public static final int ntunisdk_encode_succeeded = 0x7f070149;
        public static final int ntunisdk_head_rlt = 0x7f07014a;
        public static final int ntunisdk_launch_product_query = 0x7f07014b;
        public static final int ntunisdk_quit = 0x7f07014c;
        public static final int ntunisdk_restart_preview = 0x7f07014d;
        public static final int ntunisdk_return_scan_result = 0x7f07014e;
        public static final int ntunisdk_scanner_toolbar_back = 0x7f07014f;
        public static final int ntunisdk_scanner_toolbar_title = 0x7f070150;
        public static final int ntunisdk_scanner_view = 0x7f070151;
        public static final int ntunisdk_search_book_contents_failed = 0x7f070152;
        public static final int ntunisdk_search_book_contents_succeeded = 0x7f070153;
        public static final int ntunisdk_viewfinder_content = 0x7f070154;
        public static final int open_album_btn = 0x7f070155;
        public static final int open_flash_btn = 0x7f070156;
    }
    public static final class drawable {
        public static final int ntunisdk_back = 0x7f0601a4;
        public static final int ntunisdk_open_album = 0x7f0601a5;
        public static final int ntunisdk_open_album_selected = 0x7f0601a6;
        public static final int ntunisdk_open_album_selector = 0x7f0601a2;
        public static final int ntunisdk_open_flash = 0x7f0601a7;
        public static final int ntunisdk_open_flash_selected = 0x7f0601a8;
        public static final int ntunisdk_open_flash_selector = 0x7f0601a3;
    }
    public static final class dimen {
        public static final int ntunisdk_camera_text_size = 0x7f05015d;
        public static final int ntunisdk_cature_view__btns_layout_h = 0x7f05015e;
        public static final int ntunisdk_cature_view__btns_layout_w = 0x7f05015f;
        public static final int ntunisdk_head_text_size = 0x7f050160;
    }
    public static final class color {
        public static final int ntunisdk_corner_color = 0x7f0400d2;
        public static final int ntunisdk_head_bg = 0x7f0400d3;
        public static final int ntunisdk_head_text = 0x7f0400d4;
        public static final int ntunisdk_laser_color = 0x7f0400d5;
        public static final int ntunisdk_result_point_color = 0x7f0400d6;
        public static final int ntunisdk_result_view = 0x7f0400d7;
        public static final int ntunisdk_viewfinder_frame = 0x7f0400d8;
        public static final int ntunisdk_viewfinder_mask = 0x7f0400d9;
    }
}
