/*
 * Opens a private SharedPreferences store named from the extra-storage prefix resource and the
 * given name, and also keeps the file path PrefKeys gives for that name.
 */
package com.netease.mpay.oversea.storage2;

import android.content.Context;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.util.PrefKeys;

/** 扩展存储
 */
public class ExtraPrefStore extends PrefStore {

    protected final String filePath;
    protected ExtraPrefStore(Context context, String name) {
        super(context, name, R.string.netease_mpay_oversea__extra_shared_preference_file_key_prefix);
        this.filePath = PrefKeys.getFilePath(context, name);
    }

}
