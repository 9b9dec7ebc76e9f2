// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): init result of a channel plug-in.
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
