/*
 * Keeps one game's pending receipts as an encrypted, serialized list under the sync preference.
 * add and remove each reload the whole list, change it and write it back under this instance's
 * lock. AccountStore hands out one instance per game, so changes through it do not interleave.
 */
package com.netease.mpay.oversea.storage.cache;

import android.content.Context;

import com.netease.mpay.oversea.data.Serializer;
import com.netease.mpay.oversea.data.codec.ByteCodec;
import com.netease.mpay.oversea.storage.model.SyncItem;
import com.netease.mpay.oversea.storage2.ExtraPrefStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The receipts of one game that still wait to be sent, kept encrypted across restarts.
 */
public class SyncItemStore extends ExtraPrefStore {

    public SyncItemStore(Context context, String gameId) {
        super(context, gameId);
    }

    public synchronized ArrayList<SyncItem> getAll() {
        Object obj = Serializer.deserialize(decrypt(filePath, ByteCodec.decode(prefs.getString("sync", null))));
        // No stored value, or anything other than a list, gives an empty list rather than null.
        ArrayList<SyncItem> items = obj instanceof ArrayList ? Serializer.toTypedList((ArrayList<?>) obj, SyncItem.class) : null;
        return items != null ? items : new ArrayList<SyncItem>();
    }

    private void saveAll(ArrayList<SyncItem> items) {
        prefs.edit().putString("sync", ByteCodec.encode(encrypt(filePath, Serializer.serialize(items)))).apply();
    }

    /**
     * False when the same receipt is already queued.
     */
    public synchronized boolean add(HashMap<String, String> values) {
        ArrayList<SyncItem> items = getAll();
        for (SyncItem item : items) {
            // HashMap equality ignores insertion order, so a receipt with the same keys and values
            // counts as a duplicate.
            if (item.values.equals(values)) {
                return false;
            }
        }
        items.add(new SyncItem(values));
        saveAll(items);
        return true;
    }

    public synchronized void remove(List<SyncItem> sent) {
        ArrayList<SyncItem> items = getAll();
        for (SyncItem s : sent) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).values.equals(s.values)) {
                    // Only the first match is removed for each sent item, and unknown items are
                    // ignored; for example, queue [A, B] minus sent [B, C] leaves [A].
                    items.remove(i);
                    break;
                }
            }
        }
        saveAll(items);
    }
}
