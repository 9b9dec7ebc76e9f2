// Stand-in for the LINE SDK model of the LINE Game SDK: a member's profile (empty when no account is signed in).
package jp.line.android.sdk.model;

public class Profile {
    public String mid;
    public String displayName;
    public String pictureUrl;
    public String statusMessage;
}
