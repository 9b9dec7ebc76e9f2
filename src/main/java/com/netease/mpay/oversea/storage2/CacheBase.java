/*
 * Fills ContentCipher's two hooks with Serializer's encrypt and decrypt. Those take the data first
 * and the key second, so the arguments are swapped when passed on.
 */
package com.netease.mpay.oversea.storage2;

import com.netease.mpay.oversea.data.Serializer;

/**
 * Stores that encrypt their content with the Serializer's cipher.
 */
public class CacheBase extends ContentCipher {
    protected CacheBase(String name) {
        super(name);
    }

    @Override
    protected byte[] encrypt(String key, byte[] data) {
        return Serializer.encrypt(data, key);
    }

    @Override
    protected byte[] decrypt(String key, byte[] data) {
        return Serializer.decrypt(data, key);
    }
}
