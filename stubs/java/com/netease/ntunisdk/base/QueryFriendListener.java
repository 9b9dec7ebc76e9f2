// Stand-in for NetEase UniSDK (com.netease.ntunisdk.base): results of the friend and profile queries.
package com.netease.ntunisdk.base;

import java.util.List;

public interface QueryFriendListener {
    void onQueryFriendListFinished(List<AccountInfo> friends);

    void onQueryFriendListInGameFinished(List<AccountInfo> friends);

    void onQueryMyAccountFinished(AccountInfo account);
}
