// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): payment results.
package com.netease.ntunisdk.base;

public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo info);

    void orderConsumeDone(OrderInfo info);
}
