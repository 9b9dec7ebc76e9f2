// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): store product details.
package com.netease.ntunisdk.base;

import java.util.List;

public interface OnQuerySkuDetailsListener {
    void querySkuDetailsFinished(List<SkuDetailsInfo> result);
}
