// Stand-in for the LINE SDK model of the LINE Game SDK: a friend in a friend list.
package jp.line.android.sdk.model;

public class User {
    public String mid;
    public String displayName;
    public String pictureUrl;
}
