// Stand-in for the CC voice chat SDK (com.netease.cc.voice). The CC voice servers can't be had: the engine
// keeps the session state locally, answers each command at once and queues its events for GetJsonData.
package com.netease.cc.voice;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class CCVoiceEngine {
    private static boolean started;
    private static int audioFormat;
    private static final Queue<JNIRetObject> events = new ArrayDeque<JNIRetObject>();

    private static String json(String key, Object value, String key2, Object value2) {
        try {
            return new JSONObject().put(key, value).put(key2, value2).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** -1 when already started. */
    public static synchronized int StartCCMini(Context context, boolean roomMode) {
        if (started) {
            return -1;
        }
        started = true;
        events.add(new JNIRetObject(json("event", "started", "roomMode", roomMode), 0, 0));
        return 0;
    }

    public static synchronized int CloseCCMini() {
        if (!started) {
            return -1;
        }
        started = false;
        events.clear();
        return 0;
    }

    /** Answers a command with {"cmd", "code"}; -1 before start. */
    public static synchronized JNIRetObject ControlMini(String cmd, int context) {
        if (!started) {
            return new JNIRetObject("", context, -1);
        }
        events.add(new JNIRetObject(json("event", "done", "cmd", cmd), context, 0));
        return new JNIRetObject(json("cmd", cmd, "code", 0), context, 0);
    }

    /** The next queued event, or an empty result when there is none. */
    public static synchronized JNIRetObject GetJsonData() {
        JNIRetObject next = events.poll();
        return next != null ? next : new JNIRetObject("", 0, 0);
    }

    /** The old format, or -1 for a negative format code. */
    public static synchronized int SetAudioFormatJNI(int format) {
        if (format < 0) {
            return -1;
        }
        int old = audioFormat;
        audioFormat = format;
        return old;
    }
}
