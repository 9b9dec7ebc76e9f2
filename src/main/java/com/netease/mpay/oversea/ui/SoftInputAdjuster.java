/*
 * Keeps a full-screen activity's layout above the soft keyboard. It resizes the activity's first
 * content child to the window's visible height whenever a global layout changes that height.
 * attach does all setup in the constructor. For a window without FLAG_FULLSCREEN, or with an empty
 * content frame, it registers nothing. The constructor records the child's original layout height
 * and the current visible height. The listener compares each new visible height with the last one
 * applied. detach removes the listener and may be called even when nothing was registered.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.netease.mpay.oversea.util.Logger;

public class SoftInputAdjuster {
    private View contentView;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    private int visibleHeight;
    private int originalHeight;
    private FrameLayout.LayoutParams layoutParams;

    private SoftInputAdjuster(Activity context) {
        // Returning here leaves contentView and listener null, so adjustLayout is never called and
        // detach does nothing.
        if (!hasFullscreenFlag(context)) {
            return;
        }

        FrameLayout content = (FrameLayout) context.findViewById(android.R.id.content);
        View content0 = content.getChildAt(0);

        contentView = content0;
        if (null == contentView) {
            return;
        }

        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                adjustLayout();
            }
        };

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        // The stored value is the layout-param height, which may be a constant such as
        // MATCH_PARENT rather than pixels. It is put back when the visible area returns to full
        // screen height.
        originalHeight = layoutParams.height;
        visibleHeight = getVisibleHeight();
    }

    public static SoftInputAdjuster attach(Activity activity) {
        return new SoftInputAdjuster(activity);
    }

    private void adjustLayout() {
        int currentHeight = getVisibleHeight();
        if (currentHeight != visibleHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = Math.abs(currentHeight - visibleHeight);
            // The visible height is applied unless the change is at most a quarter of the screen
            // and the view is back to full height. For example, with a 1920 px screen, going from
            // 1920 to 1100 (diff 820 > 480) sets 1100. Going from 1800 to 1920 (diff 120, at full
            // height) restores originalHeight.
            if (heightDifference > (screenHeight / 4) || currentHeight != screenHeight) {
                layoutParams.height = currentHeight;
            } else {
                layoutParams.height = originalHeight;
            }

            contentView.requestLayout();
            Logger.logTagged("scroll", "screenHeight:" + screenHeight + "\nheightDifference=" + heightDifference + "\nview Height:" + layoutParams.height);
            // This records the applied layout height, not the measured one, so after
            // originalHeight is restored the next comparison uses that layout-param value.
            visibleHeight = layoutParams.height;
        }
    }

    private boolean hasFullscreenFlag(Activity context) {
        // Tests the single FLAG_FULLSCREEN bit in the window's current flags.
        return (context.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // The visible display frame leaves out window areas covered by system UI such as the soft
        // keyboard.
        return rect.bottom - rect.top;
    }

    public void detach() {
        if (listener != null) {
            // removeOnGlobalLayoutListener exists from API 16. Older versions use the earlier
            // method and check isAlive first, because a dead observer throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            } else {
                if (contentView.getViewTreeObserver().isAlive()) {
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
                }
            }
            listener = null;
        }
    }
}
