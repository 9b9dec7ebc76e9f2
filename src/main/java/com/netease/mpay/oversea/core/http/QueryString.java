/*
 * Turns request items into a URL-encoded "key=value&..." string. HttpRequester appends it to a GET
 * URL or sends it as a POST body.
 */
package com.netease.mpay.oversea.core.http;

import com.netease.mpay.oversea.http.AuthItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class QueryString {
    /**
     * "key=value&..." with both sides URL-encoded; items with a null value are left out.
     */
    public static String build(List<AuthItem> items) {
        StringBuilder sb = new StringBuilder();
        if (items == null) {
            return "";
        }
        try {
            for (AuthItem item : items) {
                // For example, the items (a,"1"), (b,null) and (c,"x y") give "a=1&c=x+y".
                // URLEncoder writes a space as '+'.
                if (item == null || item.getValue() == null) {
                    continue;
                }
                // An '&' is added only after something has been written, so skipped items never
                // leave a leading or doubled separator.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(item.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(item.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // If the encoding fails, the whole string is dropped, not only part of it.
            return "";
        }
        return sb.toString();
    }
}
