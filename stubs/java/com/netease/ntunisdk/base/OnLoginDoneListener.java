// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): login result (0 success, 10 failed, 13 bound, ...).
package com.netease.ntunisdk.base;

public interface OnLoginDoneListener {
    void loginDone(int code);
}
