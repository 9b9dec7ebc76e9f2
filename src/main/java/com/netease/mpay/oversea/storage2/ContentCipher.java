package com.netease.mpay.oversea.storage2;

/**
 * Base of the stores: the store's name is both its owner id and its device id key.
 */
public abstract class ContentCipher {
    protected final String ownerId;
    protected final String deviceId;

    /**
     * Both fields always hold the same name; a subclass cannot set them apart.
     */
    protected ContentCipher(String name) {
        this.ownerId = name;
        this.deviceId = name;
    }

    protected abstract byte[] encrypt(String key, byte[] data);

    protected abstract byte[] decrypt(String key, byte[] data);
}
