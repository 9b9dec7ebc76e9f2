// Stand-in for the LINE SDK model of the LINE Game SDK: a page of a friend list.
package jp.line.android.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class Users {
    public int total;
    public int count;
    public List<User> userList = new ArrayList<>();
}
