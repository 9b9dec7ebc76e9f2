/*
 * Wraps one drawable in a single-layer LayerDrawable that follows the view's state, setting alpha
 * to 160 of 255 while pressed and back to 255 otherwise.
 */
package com.netease.mpay.oversea.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A channel button's image that dims while it is pressed.
 */
public class ChannelBackgroundDrawable extends LayerDrawable {
    public ChannelBackgroundDrawable(Drawable drawable) {
        super(new Drawable[]{drawable});
    }

    /**
     * Returning true makes the view pass its state changes on; without it onStateChange would not
     * be called.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            pressed |= s == android.R.attr.state_pressed;
        }
        setAlpha(pressed ? 160 : 255);
        return true;
    }
}
