// Stand-in for the GM bridge SDK (com.netease.unisdk.gmbridge5): asks the game for a GM token.
package com.netease.unisdk.gmbridge5;

public interface ITokenRequest {
    void doRequest();
}
