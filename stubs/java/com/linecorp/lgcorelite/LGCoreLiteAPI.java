// Stand-in for the LINE Game SDK (LGCoreLite): login to the local account of the app id, and its social graph,
// whose friends its caller gives it (LINE's social-graph server can't be had).
package com.linecorp.lgcorelite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.linecorp.lgcorelite.enums.LGCoreLiteError;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGGetFriendsRequestModel;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.model.LGSendMessageModel;
import com.linecorp.lgcorelite.state.LGInitState;
import com.linecorp.lgcorelite.state.LGLoginState;
import com.netease.hyxd.standin.LocalAccounts;
import com.netease.hyxd.standin.SignInActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

/**
 * Answers at once, on the calling thread. The local account's LINE friends are those its caller
 * added ({@link #addFriend}); a friend list answers the page asked for. A message is accepted when
 * the account is signed in and names its recipients and template. The token of this SDK's last
 * login expires when the account signs in anew.
 */
public class LGCoreLiteAPI {
    private static final int INVALID_REQUEST = -1;
    /** The LINE friends of each local account, by its id, each with whether it plays this game. */
    private static final Map<String, Map<User, Boolean>> FRIENDS = new HashMap<>();

    private final String appId;
    private final String app;
    private final LGCoreLiteListener listener;
    private String token;

    LGCoreLiteAPI(String appId, LGCoreLiteListener listener) {
        this.appId = appId;
        this.app = "linegame:" + appId;
        this.listener = listener;
    }

    public LGInitState init() {
        return TextUtils.isEmpty(appId) ? LGInitState.FAIL : LGInitState.SUCCESS;
    }

    /** Signed in: the login succeeds at once; else the sign-in screen opens, and backing out of it answers CANCEL. */
    public void login(Activity activity) {
        if (reportLogin()) {
            return;
        }
        activity.startActivity(SignInActivity.intent(app).putExtra(SignInActivity.EXTRA_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (!reportLogin()) {
                    listener.onLoginResult(LGLoginState.CANCEL, null, new LGErrorResponse(LGLoginState.CANCEL.getCode()));
                }
            }
        }));
    }

    private boolean reportLogin() {
        token = LocalAccounts.token(app);
        if (token == null) {
            return false;
        }
        listener.onLoginResult(LGLoginState.SUCCESS, new LGLoginData(token, LocalAccounts.accountId(app)), null);
        return true;
    }

    public void deleteAuthInfo() {
        LocalAccounts.signOut(app);
    }

    public void isAuthValid(LGCoreLiteSocialGraphListener listener) {
        listener.onIsAuthValidAsyncComplete(LGCoreLiteError.NONE.getCode(), LGCoreLiteError.NONE.name(), status() == LGCoreLiteError.NONE);
    }

    /** Nothing to refresh: an expired token stays expired until the next login. */
    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    private LGCoreLiteError status() {
        String current = LocalAccounts.token(app);
        if (current == null) {
            return LGCoreLiteError.NOT_EXIST_ACCESS_TOKEN;
        }
        return token != null && !token.equals(current) ? LGCoreLiteError.EXPIRED_ACCESS_TOKEN : LGCoreLiteError.NONE;
    }

    public void getMyProfile(LGCoreLiteSocialGraphListener listener) {
        LGCoreLiteError status = status();
        Profile profile = new Profile();
        if (status == LGCoreLiteError.NONE) {
            profile.mid = LocalAccounts.accountId(app);
        }
        listener.onGetMyProfileAsyncComplete(status.getCode(), status.name(), profile);
    }

    /** Gives the local account of the app id a LINE friend. */
    public static void addFriend(String appId, String mid, String displayName, String pictureUrl, boolean inGame) {
        User friend = new User();
        friend.mid = mid;
        friend.displayName = displayName;
        friend.pictureUrl = pictureUrl;
        String account = LocalAccounts.accountId("linegame:" + appId);
        if (!FRIENDS.containsKey(account)) {
            FRIENDS.put(account, new LinkedHashMap<User, Boolean>());
        }
        FRIENDS.get(account).put(friend, inGame);
    }

    public void getMyFriends(LGGetFriendsRequestModel request, LGCoreLiteSocialGraphListener listener) {
        LGCoreLiteError status = status();
        listener.onGetMyFriendsAsyncComplete(status.getCode(), status.name(), friends(status, request, false));
    }

    public void getMyGameFriends(LGGetFriendsRequestModel request, LGCoreLiteSocialGraphListener listener) {
        LGCoreLiteError status = status();
        listener.onGetMyGameFriendsAsyncComplete(status.getCode(), status.name(), friends(status, request, true));
    }

    /** The page of the signed-in account's friends (or those in the game) that starts at start, counted from 1. */
    private Users friends(LGCoreLiteError status, LGGetFriendsRequestModel request, boolean inGame) {
        List<User> list = new ArrayList<>();
        Map<User, Boolean> all = FRIENDS.get(LocalAccounts.accountId(app));
        if (status == LGCoreLiteError.NONE && all != null) {
            for (Map.Entry<User, Boolean> friend : all.entrySet()) {
                if (!inGame || friend.getValue()) {
                    list.add(friend.getKey());
                }
            }
        }
        Users page = new Users();
        int from = Math.min(Math.max(request.start, 1) - 1, list.size());
        page.userList.addAll(list.subList(from, Math.min(from + Math.max(request.count, 0), list.size())));
        page.total = list.size();
        page.count = page.userList.size();
        return page;
    }

    public void sendMessage(LGSendMessageModel message, LGCoreLiteSocialGraphListener listener) {
        LGCoreLiteError status = status();
        if (status == LGCoreLiteError.NONE && (message.toUserIds == null || message.toUserIds.isEmpty() || TextUtils.isEmpty(message.templateId))) {
            listener.onSendMessageAsyncComplete(INVALID_REQUEST, "recipients and template are required");
            return;
        }
        listener.onSendMessageAsyncComplete(status.getCode(), status.name());
    }
}
