package com.netease.mpay.oversea.thirdapi;

/**
 * Result sink for a single third-party login attempt.
 */
public interface LoginCallback {

    /**
     * @param accountId 为null表示游客登录
     * @param token 为null表示游客登录，非null为第三方登录的token或其他需要传递的token
     */
    void onSuccess(String accountId, String token);

    /**
     * failure may carry only a kind, with code and message left null.
     */
    void onFailure(LoginFailure failure);

}
