/*
 * Holds a process-wide flag that chooses between two switch-parameter endpoints and keeps
 * switchUrl matching it; the static block sets the URL when the class loads.
 */
package com.netease.cc.ccscreenlivesdk.engine;

/**
 *  开关接口
 *
 */
public class SwitchApi {
    // 默认是外网接口
    static public boolean useTestServer = false;

    static public String switchUrl = "";

    static {
        // 初始化URL
        updateUrl();
    }

    public static void setTestServer(boolean useTestServer) {
        // The URL is recomputed only when the flag actually changes.
        if (useTestServer != SwitchApi.useTestServer) {
            SwitchApi.useTestServer = useTestServer;
            // 更新
            updateUrl();
        }
    }

    private static void updateUrl()  {
        if (useTestServer) {
            switchUrl = "http://203.0.113.10:5566/api/getswitchparams?type=android";
        } else {
            switchUrl = "http://cgi.live.example/api/getswitchparams?type=android";
        }

    }
}
