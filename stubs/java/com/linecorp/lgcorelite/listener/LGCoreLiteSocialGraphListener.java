// Stand-in for the LINE Game SDK (LGCoreLite): the listener of profile, friend, message and auth calls.
package com.linecorp.lgcorelite.listener;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public interface LGCoreLiteSocialGraphListener {
    void onGetMyFriendsAsyncComplete(int status, String statusMessage, Users friends);

    void onGetMyGameFriendsAsyncComplete(int status, String statusMessage, Users friends);

    void onGetMyNonGameFriendsAsyncComplete(int status, String statusMessage, Users friends);

    void onGetMyProfileAsyncComplete(int status, String statusMessage, Profile profile);

    void onGetProfilesAsyncComplete(int status, String statusMessage, Users profiles);

    void onIsAuthValidAsyncComplete(int status, String statusMessage, boolean isValid);

    void onSendMessageAsyncComplete(int status, String statusMessage);
}
