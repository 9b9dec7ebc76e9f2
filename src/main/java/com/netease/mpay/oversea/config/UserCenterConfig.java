/*
 * Holds the user-center entrance list. EntranceItem.parse turns one JSON object into an item, and
 * addEntrance appends non-null items in the order it receives them.
 */
package com.netease.mpay.oversea.config;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserCenterConfig {
    public ArrayList<EntranceItem> entrances = new ArrayList<>();
    public void addEntrance(EntranceItem itemConfig) {
        if (itemConfig == null) {
            return;
        }
        entrances.add(itemConfig);
    }
    
    public static class EntranceItem {
        public String text;
        public String url;
        public int  status;
        public String key;
        public String icon;

        public static EntranceItem parse(JSONObject jsonObject) {
            if (jsonObject==null) {
                return null;
            }
            EntranceItem entrance = new EntranceItem();
            entrance.icon = jsonObject.optString("icon");
            entrance.url = jsonObject.optString("url");
            entrance.text = jsonObject.optString("text");
            entrance.status = jsonObject.optInt("status");
            entrance.key = jsonObject.optString("key");
            // Missing string keys read as empty strings and a missing status reads as 0. An item
            // without a key is rejected by returning null, so the caller can drop it.
            return TextUtils.isEmpty(entrance.key) ? null : entrance;
        }
    }
}
