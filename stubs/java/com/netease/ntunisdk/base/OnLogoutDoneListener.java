// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): logout result (0 by the game, 3 by the SDK).
package com.netease.ntunisdk.base;

public interface OnLogoutDoneListener {
    void logoutDone(int code);
}
