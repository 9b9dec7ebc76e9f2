package com.netease.game;

import android.app.Activity;

/**
 * The launcher's base. A plain Activity: the engine draws through the helpers and its own surface, and
 * android.app.NativeActivity can't start under Robolectric.
 */
public class MessiahNativeActivityBase extends Activity {
}
