/*
 * Base for SharedPreferences stores whose file name is a resource prefix followed by an encoded
 * digest of the store name; encrypt and decrypt pass data and key to Serializer.
 */
package com.netease.mpay.oversea.storage2;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.data.Serializer;
import com.netease.mpay.oversea.data.codec.ByteCodec;

/** SharedPreferences 存储基类
 *
 */
abstract class PrefStore extends ContentCipher {

    protected SharedPreferences prefs;

    protected PrefStore(Context context, String name, int prefsKeysRes) {
        super(name);
        this.prefs = context.getSharedPreferences(prefsFileName(context, name, prefsKeysRes), Context.MODE_PRIVATE);
    }

    private static String prefsFileName(Context context,String name,int prefsKeysRes) {
        // The same name under two prefix resources gives two separate files, and different names
        // yield different digest suffixes.
        return context.getString(prefsKeysRes) + ByteCodec.encodeToString(ByteCodec.digest(name.getBytes()));
    }

    @Override
    protected byte[] encrypt(String key, byte[] data) {
        return Serializer.encrypt(data,key);
    }

    @Override
    protected byte[] decrypt(String key, byte[] data) {
        return Serializer.decrypt(data,key);
    }

}
