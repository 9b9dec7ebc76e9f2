package com.netease.mpay.oversea.web;

/**
 * What a web page learns about the SDK through the bridge.
 */
public class Config {
    /**
     * Each field becomes the key of the same name in getSdkConfig's JSON.
     */
    public final boolean landscape;
    public final String version;
    public final boolean sandbox;

    public Config(boolean landscape, String version, boolean sandbox) {
        this.landscape = landscape;
        this.version = version;
        this.sandbox = sandbox;
    }
}
