/*
 * Reads and writes one game's AccountInfo3 as a single preference value. The bytes are encrypted
 * with filePath as the key and then encoded to text, and load undoes these steps in reverse order.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.storage.model.AccountInfo3;
import com.netease.mpay.oversea.storage2.ExtraPrefStore;

/**
 * Keeps one game's AccountInfo3 flags in an encrypted preference.
 */
public class AccountInfoTask extends ExtraPrefStore {

    public AccountInfoTask(Context context, String gameId) {
        super(context, gameId);
    }

    /**
     * Never null: with nothing stored, the defaults.
     */
    public AccountInfo3 load() {
        AccountInfo3 info = AccountInfo3.parse(decrypt(filePath, ByteCodec.decode(prefs.getString("info", null))));
        return info != null ? info : new AccountInfo3();
    }

    public void save(AccountInfo3 info) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("info", ByteCodec.encode(encrypt(filePath, info.toBytes()))).apply();
    }
}
