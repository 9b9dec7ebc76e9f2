/*
 * Builds a display tag from a text prefix and an optional bracketed id suffix. The Builder
 * collects the prefix and suffix through chained setters, and the suffix can draw an id from the
 * device info stored under the builder's key. build() joins the two parts once, and the resulting
 * tag cannot change afterwards.
 */
package com.netease.mpay.oversea.login2;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.model.AccountDetail;
import com.netease.mpay.oversea.storage.DeviceInfoStore;
import com.netease.mpay.oversea.util.AndroidUtils;

public class SessionTag {

    private String value;

    private SessionTag(String valueIn) {
        value = valueIn;
    }

    public String getValue() {
        return value;
    }

    public static class Builder {
        private String prefix;
        private String suffix;
        private String key;

        public Builder(String key) {
            this.key = key;
            prefix = "";
            suffix = "";
        }

        /**
         * Without a prefix the suffix is dropped too, so a tag with only an id comes out empty.
         * For example, prefix "Player" and suffix "(#42-3)" give "Player(#42-3)".
         */
        private String combine() {
            if (!TextUtils.isEmpty(prefix)) {
                return prefix + suffix;
            }
            return "";
        }

        /**
         * Builds the suffix "(#archId-suffixIn)", leaving out whichever part is missing.
         */
        public Builder setSuffixFromId(Activity activity, Integer suffixIn) {
            // A null or finishing activity leaves any earlier suffix in place.
            if (activity != null) {
                if (activity.isFinishing()) {
                    return this;
                }
                // An empty key skips the store lookup, and a missing record or empty id gives an
                // empty archId.
                AccountDetail accountDetail = TextUtils.isEmpty(key) ? null
                        : DeviceInfoStore.getInstance(activity, key).getDeviceInfo();
                String archId = accountDetail == null
                        || TextUtils.isEmpty(accountDetail.id) ? "" : accountDetail.id;
                // With neither part set the suffix stays as it was. Otherwise archId "42" with 3
                // gives "(#42-3)", no id with 3 gives "(#3)", and "42" with null gives "(#42)".
                if (suffixIn == null && TextUtils.isEmpty(archId)) {
                    return this;
                }
                StringBuilder stringBuilder = new StringBuilder("(#");
                if (!TextUtils.isEmpty(archId)) {
                    stringBuilder.append(archId);
                }

                if (suffixIn != null) {
                    if (!TextUtils.isEmpty(archId)) {
                        stringBuilder.append("-");
                    }
                    stringBuilder.append(suffixIn);
                }
                stringBuilder.append(")");
                suffix = stringBuilder.toString();
            }
            return this;
        }

        public Builder setPrefixFromResource(Activity activity, int resId) {
            if (activity != null) {
                if (activity.isFinishing()) {
                    return this;
                }
                prefix = AndroidUtils.getString(activity, resId);
            }
            return this;
        }

        public Builder setPrefix(String prefixIn) {
            prefix = prefixIn;
            return this;
        }

        public SessionTag build() {
            return new SessionTag(combine());
        }
    }
}
