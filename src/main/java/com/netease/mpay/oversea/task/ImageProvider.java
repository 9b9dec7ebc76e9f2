package com.netease.mpay.oversea.task;

import android.graphics.Bitmap;

/**
 * Draws the image an ImageSaveTask saves.
 */
public interface ImageProvider {
    /**
     * Called on the ImageSaveTask thread, not the main thread.
     */
    Bitmap getBitmap();
}
