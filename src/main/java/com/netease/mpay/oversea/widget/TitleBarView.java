/*
 * Inflates the title bar layout into itself and lets callers set the left icon style, the left
 * button's click action and the title text. setReturnStyle only swaps which of two icons is
 * visible. The click listener is always set on the back view, whatever the style.
 */
package com.netease.mpay.oversea.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.mpay.oversea.R;

/**
 * The bar over the SDK's pages: a back or close button on the left and the page title.
 */
public class TitleBarView extends FrameLayout {
    public enum ReturnStyle {
        BACK,
        CLOSE
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true puts the layout's views under this FrameLayout, which every later
        // findViewById call relies on.
        LayoutInflater.from(context).inflate(R.layout.netease_mpay_oversea__title_bar, this, true);
    }

    public void setReturnStyle(ReturnStyle style) {
        // Exactly one icon shows; the other is GONE, so it takes no space.
        findViewById(R.id.netease_mpay_oversea__title_bar_back_icon).setVisibility(style == ReturnStyle.BACK ? VISIBLE : GONE);
        findViewById(R.id.netease_mpay_oversea__title_bar_close_icon).setVisibility(style == ReturnStyle.CLOSE ? VISIBLE : GONE);
    }

    /**
     * The left button's action, and the title.
     */
    public void setup(View.OnClickListener listener, String title) {
        findViewById(R.id.netease_mpay_oversea__title_bar_back).setOnClickListener(listener);
        setTitle(title);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.netease_mpay_oversea__title_bar_title)).setText(title);
    }
}
