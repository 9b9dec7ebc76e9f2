// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): a friend or profile a social plug-in reports.
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
    private String accountId;
    private String nickname;
    private String icon;
    private String statusMessage;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public static String json2Str(AccountInfo info) {
        try {
            return new JSONObject().put("accountId", info.accountId).put("nickname", info.nickname)
                    .put("icon", info.icon).put("statusMessage", info.statusMessage).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
