/*
 * Lists the twelve calls a page can make through the bridge; InjectedBridgeApi.dispatch maps each
 * method name to one of them.
 */
package com.netease.mpay.oversea.web;

/**
 * The calls a page makes through the JS bridge.
 */
public interface InjectedJsInterface {
    void alert(String message);

    void closeWindow();

    void getSDKToken();

    void onError(int code, String message);

    void onProgress(int percent);

    void onReady();

    void onUserLogin(String loginData);

    void onVerify(String token);

    void saveMigrateCode(String migrateCode);

    void saveToClipboard(String content);

    void screenShot();

    void toast(String message);
}
