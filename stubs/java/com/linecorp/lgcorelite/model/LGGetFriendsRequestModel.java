// Stand-in for the LINE Game SDK (LGCoreLite): the page of a friend list asked for.
package com.linecorp.lgcorelite.model;

public class LGGetFriendsRequestModel {
    public final int start;
    public final int count;

    private LGGetFriendsRequestModel(int start, int count) {
        this.start = start;
        this.count = count;
    }

    public static LGGetFriendsRequestModel create(int start, int count) {
        return new LGGetFriendsRequestModel(start, count);
    }
}
