/*
 * Copies text to the system clipboard as a plain-text clip labelled "mpay" and reports whether
 * that worked.
 */
package com.netease.mpay.oversea.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardUtil {
    /**
     * False when there is no clipboard or the copy fails.
     */
    public static boolean copy(Context context, String text) {
        // A missing clipboard service leaves the cast value null, so the call throws; the catch
        // logs it and gives false.
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("mpay", text));
            return true;
        } catch (Exception e) {
            Logger.logError(e);
            return false;
        }
    }
}
