/*
 * Stands in for native code by collecting, in one static list, each call that the shadowed
 * native-bound methods of the game's Java classes receive. Each call is stored as a formatted
 * string, so tests can assert order and arguments with plain list equality. Each nested class is a
 * Robolectric shadow whose @Implementation methods replace those of the class it names. All of
 * them only record, except shouldStartLoading, which also returns the switchable allowLoading
 * flag. Neither the list nor the flag is reset here: each test clears calls itself and sets
 * allowLoading back after changing it. calls(prefix) filters in recorded order.
 */
package com.netease.messiah;

import com.netease.game.MessiahNativeActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the native engine in tests: records each callback the Java side makes into it, as
 * "Class.Method(args)", and gives the answers the engine would give. The shadows are named in
 * src/test/resources/com/netease/robolectric.properties.
 */
public class Engine {
    /**
     * Insertion order is kept, and tests compare whole lists or sublists, so one extra or
     * reordered callback fails them. The list is static and outlives each test, so clearing it is
     * left to the caller.
     */
    public static final List<String> calls = new ArrayList<String>();
    /** The engine's answer to MessiahWebView.shouldStartLoading. */
    public static boolean allowLoading = true;

    /**
     * Package-private; every shadow below appends through it.
     */
    static void record(String call) {
        calls.add(call);
    }

    /** The recorded calls that start with the given prefix. */
    public static List<String> calls(String prefix) {
        // Builds a fresh list, so callers may take subList of it without affecting calls. For
        // example, prefix "CCLive.On" keeps "CCLive.OnNotify(...)" but drops
        // "CCLive.NativeRegisterClass()".
        List<String> out = new ArrayList<String>();
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                out.add(call);
            }
        }
        return out;
    }

    /**
     * Extends ShadowActivity, so shadowOf on the game activity still gives a ShadowActivity, which
     * tests use to read started intents and feed results back.
     */
    @Implements(MessiahNativeActivity.class)
    public static class ShadowNativeActivity extends org.robolectric.shadows.ShadowActivity {
        @Implementation protected static void NativeRegisterClass() { record("MessiahNativeActivity.NativeRegisterClass()"); }
        @Implementation protected void NativeRegisterActivity() { record("MessiahNativeActivity.NativeRegisterActivity()"); }
        /**
         * Width and height are recorded as "(w,h)" with no space.
         */
        @Implementation protected void NativeOnGlobalLayoutChanged(int w, int h) { record("MessiahNativeActivity.NativeOnGlobalLayoutChanged(" + w + "," + h + ")"); }
    }

    @Implements(Channel.class)
    public static class ShadowChannel {
        @Implementation protected static void NativeRegisterClass() { record("Channel.NativeRegisterClass()"); }
        /**
         * Channel results are recorded as the bare code or the JSON text unchanged;
         * NativeOnQueryDone puts the query before the JSON.
         */
        @Implementation protected static void NativeOnInitDone(int code) { record("Channel.NativeOnInitDone(" + code + ")"); }
        @Implementation protected static void NativeOnLoginDone(int code) { record("Channel.NativeOnLoginDone(" + code + ")"); }
        @Implementation protected static void NativeOnLogoutDone(int code) { record("Channel.NativeOnLogoutDone(" + code + ")"); }
        @Implementation protected static void NativeOnOrderCheckDone(String json) { record("Channel.NativeOnOrderCheckDone(" + json + ")"); }
        @Implementation protected static void NativeOnExtendFuncCall(String json) { record("Channel.NativeOnExtendFuncCall(" + json + ")"); }
        @Implementation protected static void NativeOnQueryDone(String query, String json) { record("Channel.NativeOnQueryDone(" + query + "," + json + ")"); }
    }

    @Implements(Platform.class)
    public static class ShadowPlatform {
        @Implementation protected static void NativeRegisterClass() { record("Platform.NativeRegisterClass()"); }
        @Implementation protected static void SetScreenOrientation(int o) { record("Platform.SetScreenOrientation(" + o + ")"); }
        /**
         * The file name and the boolean are recorded in that order, e.g. "(name,true)".
         */
        @Implementation protected static void OnFileUnzipped(String name, boolean ok) { record("Platform.OnFileUnzipped(" + name + "," + ok + ")"); }
        @Implementation protected static void OnRequestPermissionsResult(String p, int r) { record("Platform.OnRequestPermissionsResult(" + p + "," + r + ")"); }
        @Implementation protected static void OnPatcherRepair() { record("Platform.OnPatcherRepair()"); }
        @Implementation protected static void OnPatcherAlert(int c) { record("Platform.OnPatcherAlert(" + c + ")"); }
        @Implementation protected static void OnVideoPlayEnd(String path) { record("Platform.OnVideoPlayEnd(" + path + ")"); }
    }

    @Implements(MessiahWebView.class)
    public static class ShadowWebView {
        @Implementation protected static void NativeRegisterClass() { record("MessiahWebView.NativeRegisterClass()"); }
        /**
         * The only shadow that answers. It records the URL but not the id, then returns
         * allowLoading. MessiahWebViewTest shows that true lets the WebView load a link, while
         * false makes the client consume it.
         */
        @Implementation protected static boolean shouldStartLoading(int id, String url) { record("MessiahWebView.shouldStartLoading(" + url + ")"); return allowLoading; }
        /**
         * Like shouldStartLoading, this method and the two after it drop the view id and record
         * only the URL.
         */
        @Implementation protected static void onJsCallback(int id, String url) { record("MessiahWebView.onJsCallback(" + url + ")"); }
        @Implementation protected static void didFinishLoading(int id, String url) { record("MessiahWebView.didFinishLoading(" + url + ")"); }
        @Implementation protected static void didFailLoading(int id, String url) { record("MessiahWebView.didFailLoading(" + url + ")"); }
    }

    @Implements(MessiahEditText.class)
    public static class ShadowEditText {
        @Implementation protected static void NativeRegisterClass() { record("MessiahEditText.NativeRegisterClass()"); }
        @Implementation protected static void OnTextChanged(String text) { record("MessiahEditText.OnTextChanged(" + text + ")"); }
        @Implementation protected static void OnInputFinish(String text, boolean cancel) { record("MessiahEditText.OnInputFinish(" + text + "," + cancel + ")"); }
        /**
         * The height is cast to int before it is recorded, so fractions are truncated: 0.9f is
         * recorded as 0.
         */
        @Implementation protected static void OnHeightChanged(float h, boolean open) { record("MessiahEditText.OnHeightChanged(" + (int) h + "," + open + ")"); }
    }

    @Implements(Photo.class)
    public static class ShadowPhoto {
        @Implementation protected static void NativeRegisterClass() { record("Photo.NativeRegisterClass()"); }
        /**
         * The path is recorded followed by the width and height; PhotoTest expects the bounded
         * size here.
         */
        @Implementation protected static void OnGetPhotoPathCallback(String path, int w, int h) { record("Photo.OnGetPhotoPathCallback(" + path + "," + w + "," + h + ")"); }
    }

    @Implements(Social.class)
    public static class ShadowSocial {
        @Implementation protected static void NativeRegisterClass() { record("Social.NativeRegisterClass()"); }
        /**
         * Recorded as app, code and result text, e.g. "(0,0,shared)".
         */
        @Implementation protected static void NativeOnShareEnd(int app, int code, String result) { record("Social.NativeOnShareEnd(" + app + "," + code + "," + result + ")"); }
    }

    @Implements(CCChat.class)
    public static class ShadowCCChat {
        @Implementation protected static void NativeRegisterClass() { record("CCChat.NativeRegisterClass()"); }
        /**
         * The context number follows the JSON, e.g. "(...,7)".
         */
        @Implementation protected static void OnGetJsonDataCallback(String json, int context) { record("CCChat.OnGetJsonDataCallback(" + json + "," + context + ")"); }
    }

    @Implements(CCLive.class)
    public static class ShadowCCLive {
        @Implementation protected static void NativeRegisterClass() { record("CCLive.NativeRegisterClass()"); }
        @Implementation protected static void OnVbrsUpdate(String vbrs, String source) { record("CCLive.OnVbrsUpdate(" + vbrs + "," + source + ")"); }
        /**
         * The note text is recorded unchanged, e.g. "android:buffer:100".
         */
        @Implementation protected static void OnNotify(String note) { record("CCLive.OnNotify(" + note + ")"); }
    }
}
