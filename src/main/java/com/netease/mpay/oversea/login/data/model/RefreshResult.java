/*
 * Holds what RefreshAccountRequest reads from the server's answer to an unbind: the account, the
 * channel types still bound and their ids as JSON text, each set once in the constructor.
 */
package com.netease.mpay.oversea.login.data.model;

import com.netease.mpay.oversea.core.request.BaseResult;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;

/**
 * A user's account and bound accounts after one was unbound.
 */
public class RefreshResult extends BaseResult {
    private final String account;
    private final ArrayList<LoginType> boundAccountTypes;
    /**
     * Null when the answer had no bound_account_ids object; otherwise that object's JSON text,
     * keyed by type code.
     */
    private final String boundAccountIds;

    public RefreshResult(String account, ArrayList<LoginType> boundAccountTypes, String boundAccountIds) {
        this.account = account;
        this.boundAccountTypes = boundAccountTypes;
        this.boundAccountIds = boundAccountIds;
    }

    public String getAccount() {
        return account;
    }

    public ArrayList<LoginType> getBoundAccountTypes() {
        return boundAccountTypes;
    }

    public String getBoundAccountIds() {
        return boundAccountIds;
    }
}
