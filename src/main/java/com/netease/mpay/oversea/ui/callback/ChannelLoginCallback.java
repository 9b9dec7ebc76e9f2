package com.netease.mpay.oversea.ui.callback;

import com.netease.mpay.oversea.data.ChannelInfo;

/**
 * Adds a source for the current channel info and a close notification.
 */
public interface ChannelLoginCallback extends ChannelCallback {
    ChannelInfo getChannelInfo();

    void onClose();
}
