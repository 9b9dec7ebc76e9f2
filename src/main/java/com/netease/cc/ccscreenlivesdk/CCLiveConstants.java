/*
 * Shared constants for the live-streaming SDK. They include string keys for user and stream info,
 * integer codes for camera face, orientation and quality presets, short codes for alignment,
 * beauty parameters and cover position, and the LIVE_MODE enum.
 */
package com.netease.cc.ccscreenlivesdk;

public class CCLiveConstants {
    public static final String SETTING_USE_CC_AUDIO = "cc_audio";

    // 用户信息
    public static final String USER_INFO_KEY_UID = "uid";            // 用户id

    public static final String USER_INFO_KEY_SID = "sid";

    public static final String USER_INFO_KEY_EID = "eid";
    public static final String USER_INFO_KEY_ROOMID = "roomid";      // 房间号
    public static final String USER_INFO_KEY_CHANNELID = "channelid";// 频道号
    /**
     * The constant name and the string differ; any code that uses this key sends the string "tag".
     */
    public static final String USER_INFO_KEY_CCID = "tag";

    // 画面源配置
    public static final String USER_INFO_KEY_CAPTURE_TYPE = "capture_type";
    /**
     * Unlike the constants around them, these two capture-type values are plain static ints, not
     * final.
     */
    public static int CAPTURE_TYPE_NONE = -1;
    public static int CAPTURE_TYPE_SCREEN_RECORDER = 6;
    public static final String USER_INFO_KEY_CONN_MIC = "connmic";      // 多人合麦标志

    public static final String USER_INFO_KEY_RECORD = "record";         // 录像标志
    public static final String USER_INFO_KEY_TRANSFORMID = "transformerid";

    /**
     * 拓展信息
     */
    public static final String USER_INFO_KEY_CONTEXT = "context";
    public static final String USER_INFO_KEY_FILTER = "filter";

    public static final int CAMERA_FACE_BACK = 0;
    public static final int CAMERA_FACE_FRONT = 1;

    /**
     * Portrait is 0 and landscape is 1. LiveConfig.Builder defaults to landscape, and its presets
     * swap width and height depending on this value.
     */
    public static final int CCV_LIVE_ORIENTATION_PORTRAIT = 0;
    public static final int CCV_LIVE_ORIENTATION_LANDSCAPE = 1;

    /**
     * LiveConfig.applyPreset switches on these codes. CUSTOM takes the sizes and rates from the
     * Builder, and any code outside 1 to 5 gets the MEDIUM values.
     */
    public static final int LIVE_QUALITY_CUSTOM = 1;
    public static final int LIVE_QUALITY_LOW = 2;
    public static final int LIVE_QUALITY_MEDIUM = 3;
    public static final int LIVE_QUALITY_HIGH = 4;
    public static final int LIVE_QUALITY_ULTRA = 5;

    public static final String USER_INFO_KEY_LIVE_TYPE = "livetype";
    public static final String USER_INFO_KEY_NETWORK_TYPE = "networkType";  // 联网类型
    public static final String USER_INFO_KEY_GAMETYPE = "gametype";
    public static final String USER_INFO_KEY_VBR = "vbr";
    public static final String USER_INFO_KEY_VBR_LEVEL = "vbrLevel";
    public static final String USER_INFO_KEY_FPS = "fps";

    public static final String USER_INFO_KEY_WIDTH = "width";
    public static final String USER_INFO_KEY_HEIGHT = "height";

    public static final String USER_INFO_KEY_DEVICE_NAME = "devicename";

    /**
     * Passed to the CCLiveEngine constructor, which posts it to the engine as message 101.
     */
    public static enum LIVE_MODE {
        CAMERA_LIVE,
        SCREEN_LIVE
    }

    public static final int COVER_IMAGE_WIDTH = 320;
    public static final int COVER_IMAGE_HEIGHT = 240;
    /**
     * These short codes fit the alignType parameter of CCLiveEngine.setWaterMark.
     */
    public static final short ALIGN_PARENT_LT = 0;
    public static final short ALIGN_PARENT_LB = 1;
    public static final short ALIGN_PARENT_RT = 2;
    public static final short ALIGN_PARENT_RB = 3;

    public static final short BEAUTY_PARAM_SMOOTH = 1;
    public static final short BEAUTY_PARAM_WHITE = 2;
    public static final short BEAUTY_PARAM_BRIGHT = 3;
    public static final short BEAUTY_PARAM_SATURATION = 4;

    // 水印图片的类型，如logo、水印等
    public static final String IMAGE_TYPE_WATER_MARK = "water_mark";
    public static final String IMAGE_TYPE_LOGO = "logo";


    /**
     * 封面显示在左边
     */
    public static final short LIVE_COVER_POS_LEFT = 1;
    /**
     * 封面显示在右边
     */
    public static final short LIVE_COVER_POS_RIGHT = 2;
}
