/*
 * Static Android window and view helpers: status bar height and color lookups with fallbacks,
 * immersive full-screen setup, a focus-flag toggle pair that LoadingDialog.show wraps around the
 * platform show, and two abstract listener bases. The listener bases hold shared logic, a click
 * debounce and an IME action filter, and leave the real work to a subclass method.
 */
package com.netease.mpay.oversea.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.netease.mpay.oversea.R;

public class WindowUtil {
    public static int getStatusBarHeight(Context context, int defaultHeight) {
        try {
            Resources resources = context.getResources();
            // Looks up the platform's own dimension by name; an id of 0 means the device has none,
            // so the caller's default is used, as it is for any failure.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            } else {
                return defaultHeight;
            }
        } catch (Throwable throwable) {
            return defaultHeight;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getColorCompat(Resources res, int colorResId) {
        // API 23 and up take the theme-aware overload; a null theme resolves the color without
        // theme attributes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return res.getColor(colorResId, null);
        }else {
            return res.getColor(colorResId);
        }
    }

    public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static String sanitizeUrl(String url){
        if(url==null || url.startsWith("http")){
            return "";
        }else {
            return url;
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("ObsoleteSdkInt")
    public static void setImmersiveUi(Window window) {
        // A null window or decor view makes the call a no-op.
        if (window == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            //Android P以上设置异形屏模式（全屏模式允许内容部分区域被遮盖）
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }

        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }

        int flags;
        int curVisibility;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // SDK[12, 18]
            flags = 8;
            decorView.setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // SDK[>= 19]

            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            // The new flags are ORed into the current visibility so bits set elsewhere survive;
            // sticky immersive hides the status and navigation bars while letting a swipe show
            // them briefly.
            curVisibility = decorView.getSystemUiVisibility();
            decorView.setSystemUiVisibility(curVisibility | flags);
            return;
        } else {
            // SDK[<= 11]
            return;
        }
    }

    /**
     * Paired with clearNotFocusable; both toggle the same flag, so a window left between the two
     * calls cannot receive focus or key input.
     */
    public static void setNotFocusable(Window window) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void clearNotFocusable(Window window) {
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static abstract class DebouncedClickListener implements View.OnClickListener {

        /**
         * Time of the last accepted click in elapsedRealtime milliseconds; starting at 0 lets the
         * first click through.
         */
        private long lastClickTime = 0;

        protected abstract void onDebouncedClick(View v);

        @Override
        public void onClick(View v) {
            long currentTime = SystemClock.elapsedRealtime();
            // Clicks under 1500 ms after the last accepted one are dropped and do not move the
            // window. If a click is accepted at 1000, a click at 2000 is ignored (1000 < 1500) and
            // one at 2600 runs (1600).
            if (currentTime - lastClickTime < 1500) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            // 调用抽象方法以执行实际逻辑
            onDebouncedClick(v);
        }
    }

    public static abstract class ImeActionListener implements TextView.OnEditorActionListener {
        protected abstract void onImeAction(TextView tv);

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // 判断是否是某个特定的IME操作，例如"完成"、"发送"、"前往"、"下一项"
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                // 调用回调方法
                onImeAction(v);
                return true; // 返回true以表示事件已处理
            }
            // Any other action id returns false so the TextView's default handling still runs.
            return false;
        }
    }
}
