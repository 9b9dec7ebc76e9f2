// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): JSON answers of the plug-ins' extendFunc commands.
package com.netease.ntunisdk.base;

public interface OnExtendFuncListener {
    void onExtendFuncCall(String json);
}
