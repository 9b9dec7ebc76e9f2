package com.netease.mpay.oversea.login.data.model;

import com.netease.mpay.oversea.core.request.BaseResult;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The accounts bound to a user, per channel type.
 */
public class UserInfo extends BaseResult {
    public final ArrayList<LoginType> boundAccountTypes = new ArrayList<>();
    /**
     * JSON object of bound ids per type code.
     */
    public String boundAccountIds;
    public final HashMap<LoginType, BoundAccount> boundAccounts = new HashMap<>();

    /**
     * Only the nickname is kept per bound account.
     */
    public static class BoundAccount {
        public final String nickname;

        public BoundAccount(String nickname) {
            this.nickname = nickname;
        }
    }

    /**
     * Each type is listed once, in first-added order. boundAccountIds is replaced whole by each
     * call, and a second call for a type replaces its nickname.
     */
    public void addBoundAccount(LoginType type, String boundAccountIds, BoundAccount account) {
        if (!boundAccountTypes.contains(type)) {
            boundAccountTypes.add(type);
        }
        this.boundAccountIds = boundAccountIds;
        boundAccounts.put(type, account);
    }

    /**
     * Checks the type list, not the nickname map.
     */
    public boolean isBound(LoginType type) {
        return boundAccountTypes.contains(type);
    }

    /**
     * The nickname of the account bound for this type; null when there is none.
     */
    public String getNickname(LoginType type) {
        BoundAccount account = boundAccounts.get(type);
        // Also null when the account was added with a null BoundAccount.
        return account == null ? null : account.nickname;
    }
}
