// Stand-in for the GM bridge SDK (com.netease.unisdk.gmbridge5): the GM page was closed.
package com.netease.unisdk.gmbridge5;

public interface IWebCloseListener {
    void onWebClose();
}
