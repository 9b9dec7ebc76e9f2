/*
 * Callback contract a channel login flow reports through: success, error with an int code, channel
 * login with account data, and selection.
 */
package com.netease.mpay.oversea.ui.callback;

import com.netease.mpay.oversea.login.LoginError;
import com.netease.mpay.oversea.data.model.account.AccountInfo2;

public interface ChannelCallback {

    void onSuccess(final LoginError error);

    void onError(final int code, final LoginError error);

    void onChannelLogin(final String channelId, final AccountInfo2 accountInfo, final boolean hasTapDBData);

    void onSelect(final LoginError error);

}
