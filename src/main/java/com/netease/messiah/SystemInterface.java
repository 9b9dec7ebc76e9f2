package com.netease.messiah;

import android.app.Activity;
import android.view.ViewTreeObserver;

/**
 * System services for the engine: creates the text input (MessiahEditText) and keeps it told of the
 * keyboard's height through the window's layout changes.
 */
public class SystemInterface {
    public static SystemInterface instance;
    private final Activity m_activity;
    private final Platform m_platform;

    public SystemInterface(Activity activity, Platform platform) {
        m_activity = activity;
        m_platform = platform;
    }

    public void initialize() {
        instance = this;
        // The edit text is built with the platform helper, so the Platform passed in must already
        // exist.
        final MessiahEditText editText = new MessiahEditText(m_activity, m_platform);
        editText.initialize();
        // Every layout pass of the window is passed on; this is how the keyboard's height reaches
        // the edit text.
        m_activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        editText.onGlobalLayout();
                    }
                });
    }
}
