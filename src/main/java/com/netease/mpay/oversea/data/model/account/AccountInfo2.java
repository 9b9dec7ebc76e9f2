/*
 * Holds the account returned by a login or bind response. BindAccountRequest parses the response's
 * user JSON into it, and the refresh flows receive it through their ChannelCallback.
 */
package com.netease.mpay.oversea.data.model.account;

import com.netease.mpay.oversea.core.request.BaseResult;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;

public class AccountInfo2 extends BaseResult {
    public String userId;

    public String account;
    public String token;
    public String loginToken;

    /**
     * Not set by the constructor, so it stays UNKNOWN until a caller fills it in, as RefreshHelper
     * does from stored login info.
     */
    public LoginType accountType = LoginType.UNKNOWN;

    public ArrayList<LoginType> boundAccountTypes;

    /**
     * Raw JSON text of the response's bound_account_ids object, or null when that object is
     * absent.
     */
    public String boundAccountIds;

    public boolean notifyGuestBind = false;

    public String confirmMessage;

    public AccountInfo2(String userId, String account, String loginToken, String token,
                        String confirmMessage, String boundAccountIds, boolean notifyGuestBind,
                        ArrayList<LoginType> boundAccountTypes) {
        this.userId = userId;
        this.account = account;
        this.loginToken = loginToken;
        this.token = token;
        this.boundAccountTypes = boundAccountTypes;
        this.boundAccountIds = boundAccountIds;
        this.notifyGuestBind = notifyGuestBind;

        this.confirmMessage = confirmMessage;
    }
}
