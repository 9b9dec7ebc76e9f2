/*
 * Holds a login failure's numeric code and message, plus how to show it: an alert type and an
 * optional dialog title, detail and option list. When a message is given, the shorter constructors
 * pick DIALOG; when it is empty, they pick NO_ALERTER. Without a code they use 10001. The
 * no-argument form uses DIALOG with no message, so the message can be filled in later from the
 * code.
 */
package com.netease.mpay.oversea.login;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginError implements Serializable {

    public int code;

    public String message;

    public AlertType alerter = AlertType.NO_ALERTER;

    /**
     * (optional) dialog title
     */
    public String title;

    /**
     * (optional) dialog detail
     */
    public String detail;

    /**
     * (optional) dialog options
     */
    public ArrayList<Integer> options = new ArrayList<Integer>();

    public LoginError(int code, String message) {
        this(code, message, TextUtils.isEmpty(message) ? AlertType.NO_ALERTER : AlertType.DIALOG, null, null, null);
    }

    public LoginError(int code, String message, AlertType type, String title, String detail, ArrayList<Integer> options) {
        this.code = code;
        this.message = message;
        this.alerter = type;
        this.title = title;
        this.detail = detail;
        // With a null list the field keeps its own empty list; otherwise the entries are copied
        // in, so later changes to the caller's list don't reach this error.
        if (options != null) {
            this.options.addAll(options);
        }
    }

    public LoginError(String message) {
        this(10001, message, TextUtils.isEmpty(message) ? AlertType.NO_ALERTER : AlertType.DIALOG,
                null, null, null);
    }

    public LoginError() {
        this(10001, null, AlertType.DIALOG,
                null, null, null);
    }

    public int getCode() {
        return code;
    }

    public boolean isBindRequired() {
        return code == 10004;
    }
}
