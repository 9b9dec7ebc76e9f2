/*
 * Holds the stream settings that CCLiveEngine.startLive receives, built through its nested
 * Builder. The constructor copies the plain fields from the Builder, then applyPreset chooses fps,
 * vbr, width and height from liveQuality and orientation. Only the CUSTOM preset uses the
 * Builder's own size and rate values. setWidth and setHeight can change the size after
 * construction.
 */
package com.netease.cc.ccscreenlivesdk;

import android.media.projection.MediaProjection;

/**
 * 推流参数类
 * 参数质量通过liveQuality进行指定
 * LIVE_QUALITY_CUSTOM=1; 自定义参数，通过Builder 进行指定(withFps, withVbr, withVideoWidth, withVideoHeight需要指定)
 * LIVE_QUALITY_LOW=2;
 * LIVE_QUALITY_MEDIUM=3;
 * LIVE_QUALITY_HIGH=4;
 * LIVE_QUALITY_ULTRA=5;
 */
public class LiveConfig {
    /**
     * Defaults are landscape orientation and MEDIUM quality, so calling build() with no other
     * calls gives 720x640 at 20 fps with vbr 1200.
     */
    public static final class Builder {
        /**
         * These four values are used only when liveQuality is CUSTOM; otherwise applyPreset
         * overwrites them. With CUSTOM they stay 0 unless set.
         */
        private int fps = 0;
        private int vbr = 0;
        private int width = 0;
        private int height = 0;
        private int orientation = CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE;
        private String token = "";
        private String pushUrl = "";
        private long uid = 0;
        private String urs = "";
        private String source = "";
        private boolean enableLCEncoder = true;
        private int liveQuality = CCLiveConstants.LIVE_QUALITY_MEDIUM;
        private boolean matchVideoSizeWithScreen = true;
        private MediaProjection mediaProjection;

        public Builder withFps(int videoFps) {
            this.fps = videoFps;
            return this;
        }

        public Builder withVbr(int videoBRate) {
            this.vbr = videoBRate;
            return this;
        }

        public Builder withVideoWidth(int videoWidth) {
            this.width = videoWidth;
            return this;
        }

        public Builder withVideoHeight(int videoHeight) {
            this.height = videoHeight;
            return this;
        }

        public Builder withOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder withToken(String token) {
            this.token = token;
            return this;
        }

        public Builder withPushUrl(String url) {
            this.pushUrl = url;
            return this;
        }

        public Builder withMediaProjection(MediaProjection mediaProjection) {
            this.mediaProjection = mediaProjection;
            return this;
        }

        public Builder withUid(String uid) {
            // Any parse failure leaves uid at 0. For example, "123" gives 123, while "abc" or null
            // throws inside Long.valueOf and ends in 0.
            try {
                this.uid = Long.valueOf(uid);
            } catch (Exception ex) {
                ex.printStackTrace();
                this.uid = 0;
            }
            return this;
        }

        public Builder withUid(long uid) {
            this.uid = uid;
            return this;
        }

        public Builder withSrc(String src) {
            this.source = src;
            return this;
        }

        public Builder withUrs(String urs) {
            this.urs = urs;
            return this;
        }

        public Builder withLiveQuality(int liveQuality) {
            this.liveQuality = liveQuality;
            return this;
        }

        public Builder matchVideoRatioWithScreen(boolean videoRatio) {
            this.matchVideoSizeWithScreen = videoRatio;
            return this;
        }

        public Builder enableLCEncoder(boolean enableLCEncoder) {
            this.enableLCEncoder = enableLCEncoder;
            return this;
        }

        public LiveConfig build() {
            return new LiveConfig(this);
        }
    }

    /**
     * Copies every setting except liveQuality, which keeps its current value. A null argument
     * changes nothing.
     */
    public void copyFrom(LiveConfig config) {
        if (null != config) {
            this.fps = config.fps;
            this.vbr = config.vbr;
            this.width = config.width;
            this.height = config.height;
            this.orientation = config.orientation;
            this.token = config.token;
            this.pushUrl = config.pushUrl;
            this.mediaProjection = config.mediaProjection;
            this.uid = config.uid;
            this.urs = config.urs;
            this.source = config.source;
            this.enableLCEncoder = config.enableLCEncoder;
            this.matchVideoSizeWithScreen = config.matchVideoSizeWithScreen;
        }
    }

    private LiveConfig(Builder builder) {
        // orientation is assigned before applyPreset because the presets read it to choose between
        // the landscape and portrait sizes.
        orientation = builder.orientation;
        token = builder.token;
        pushUrl = builder.pushUrl;
        mediaProjection = builder.mediaProjection;
        uid = builder.uid;
        urs = builder.urs;
        source = builder.source;
        enableLCEncoder = builder.enableLCEncoder;
        liveQuality = builder.liveQuality;
        matchVideoSizeWithScreen = builder.matchVideoSizeWithScreen;
        applyPreset(builder);
    }

    private void applyPreset(Builder builder) {
        // Example: HIGH with landscape sets 25 fps, vbr 1500 and 960x720, and with portrait it
        // sets 720x960. Codes outside 1 to 5, such as 0 or 6, fall to the default branch.
        switch (liveQuality) {
            case CCLiveConstants.LIVE_QUALITY_CUSTOM:
                fps = builder.fps;
                vbr = builder.vbr;
                width = builder.width;
                height = builder.height;
                break;
            case CCLiveConstants.LIVE_QUALITY_LOW:
                fps = 15;
                vbr = 800;
                width = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 640 : 480;
                height = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 480 : 640;
                break;
            case CCLiveConstants.LIVE_QUALITY_MEDIUM:
                fps = 20;
                vbr = 1200;
                width = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 720 : 640;
                height = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 640 : 720;
                break;
            case CCLiveConstants.LIVE_QUALITY_HIGH:
                fps = 25;
                vbr = 1500;
                width = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 960 : 720;
                height = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 720 : 960;
                break;
            case CCLiveConstants.LIVE_QUALITY_ULTRA:
                fps = 30;
                vbr = 2000;
                width = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 1280 : 1080;
                height = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 1080 : 1280;
                break;
            default:
                // Same values as MEDIUM.
                fps = 20;
                vbr = 1200;
                width = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 720 : 640;
                height = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE ? 640 : 720;
                break;
        }
    }

    public int getFps() {
        return fps;
    }

    public int getVbr() {
        return vbr;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public long getUid() {
        return uid;
    }

    public String getUrs() {
        return urs;
    }

    public final MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public String getSource() {
        return source;
    }

    public boolean isEnableLCEncoder() {
        return enableLCEncoder;
    }

    public boolean isMatchVideoSizeWithScreen() {
        return matchVideoSizeWithScreen;
    }

    @Override
    public String toString() {
        // token and pushUrl are not included in this text.
        return "videoConfig: w(" + width + ") h:(" + height + ") fps(" + fps + ") vbr(" + vbr + ") orientation(" + orientation
                + ") matchVideoSizeWithScreen(" + matchVideoSizeWithScreen
                + ") uid(" + uid + ") urs(" + urs + ") src(" + source + ")";
    }

    private int fps = 0;
    private int vbr = 0;
    private int width = 0;
    private int height = 0;
    /**
     * This initial 0 is always replaced, because the only constructor takes the orientation from
     * the Builder.
     */
    private int orientation = 0;
    private long uid = 0;
    private String urs = "";
    private String token = "";
    private String pushUrl = "";
    private MediaProjection mediaProjection;
    private String source = "";
    private boolean enableLCEncoder = true;
    private int liveQuality = CCLiveConstants.LIVE_QUALITY_MEDIUM;
    private boolean matchVideoSizeWithScreen = true;
}
