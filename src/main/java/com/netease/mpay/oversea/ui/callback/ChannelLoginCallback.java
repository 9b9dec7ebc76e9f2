/*
 * Extends ChannelCallback with a LoginScene getter and a close notification.
 */
package com.netease.mpay.oversea.ui.callback;

import com.netease.mpay.oversea.login.LoginScene;

public interface ChannelLoginCallback extends ChannelCallback {
    LoginScene getChannelInfo();

    void onClose();
}
