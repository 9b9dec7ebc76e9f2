/*
 * Opens a private SharedPreferences store named from the login prefix resource and the given name,
 * and records the PrefKeys file path for that name.
 */
package com.netease.mpay.oversea.storage2;

import android.content.Context;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.util.PrefKeys;

/** 登陆参数存储
 *
 */
public class LoginPrefStore extends PrefStore {

    protected final String filePath;
    protected LoginPrefStore(Context context, String name) {
        super(context, name, R.string.netease_mpay_oversea__login_shared_preference_file_key_prefix);
        this.filePath = PrefKeys.getFilePath(context, name);
    }

}
