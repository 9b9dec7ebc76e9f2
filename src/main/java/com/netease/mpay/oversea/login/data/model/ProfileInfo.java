package com.netease.mpay.oversea.login.data.model;

import com.netease.mpay.oversea.core.request.BaseResult;

/**
 * A browser login session: the page to open and the code that names the session.
 */
public class ProfileInfo extends BaseResult {
    /**
     * Both fields are final, so a new session needs a new ProfileInfo.
     */
    public final String url;
    public final String loginCode;

    public ProfileInfo(String url, String loginCode) {
        this.url = url;
        this.loginCode = loginCode;
    }
}
