// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): share result.
package com.netease.ntunisdk.base;

public interface OnShareListener {
    void onShareFinished(boolean success);
}
