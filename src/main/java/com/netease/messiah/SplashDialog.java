/*
 * 用来显示并管理 Android 启动画面：所有状态都保存在静态字段中，同一时间只有一个对话框。 showSplash decodes a resource, scales it to the
 * real display size, records its size and arguments, and init builds the dialog with Builder and
 * shows it. In the non-logo layout, Builder saves the patch text views so showPatcherHint and
 * showPatcherRepair can update them and remember their text. onConfigurationChanged rebuilds the
 * dialog when the display size no longer matches the image and restores that text; removeSplash
 * dismisses it.
 */
package com.netease.messiah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.hyxd.R;

/*
 *  用来显示 Android 启动页面
*/
@SuppressLint("NewApi")
public class SplashDialog extends Dialog {

    /**
     * The dialog now showing, or null before showSplash and after removeSplash.
     */
    private static SplashDialog instance;
    /**
     * Set only by the non-logo layout and cleared by removeSplash; the show methods do nothing
     * while they are null.
     */
    private static TextView mPatchtip;
    private static TextView mPatchprogress;
    private static TextView mPatchrepair;
    /**
     * Arguments of the last showSplash call, kept so onConfigurationChanged can rebuild the same
     * splash.
     */
    private static int mSplashRes;
    private static int mImageWidth;
    private static int mImageHeight;
    private static boolean mIsLogo;
    /**
     * Last text that reached the views; removeSplash does not clear these, so it can be shown
     * again after a rebuild.
     */
    private static String mHint;
    private static String mProgress;
    private static String mRepairTip;

    public SplashDialog(Context context) {
        super(context);
    }

    public SplashDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onBackPressed() {
        // dismissing the dialog by user is forbidden
    }

    public static void onConfigurationChanged(Activity activity) {
        if (instance == null) {
            return;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        final int realWidth = point.x;
        final int realHeight = point.y;
        // Image size is the display size taken when the splash was shown, so a rotation or resize
        // changes one of them and forces a rebuild.
        if (realWidth != mImageWidth || realHeight != mImageHeight) {
            removeSplash();
            showSplash(activity, mSplashRes, mIsLogo);
            // Hint and progress are restored only when both were stored before.
            final String progress = mProgress;
            if (progress != null) {
                final String hint = mHint;
                if (hint != null) {
                    showPatcherHint(hint, progress);
                }
            }
            final String repairTip = mRepairTip;
            if (repairTip != null) {
                showPatcherRepair(repairTip);
            }
        }
    }

    /**
     * If the scaling throws, the exception is ignored and the bitmap keeps its decoded size; the
     * recorded size then differs from the display, so the next configuration change rebuilds the
     * splash.
     */
    public static void showSplash(Activity context, int id, boolean is_logo_res) {
        // setup show image
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), id);
        
        try {
	        // scale the image to the real display size
	        Display display = context.getWindowManager().getDefaultDisplay();
	        Point point = new Point();
	        display.getRealSize(point);
	        final int displayWidth = point.x;
	        final int displayHeight = point.y;
	        image = Bitmap.createScaledBitmap(image, displayWidth, displayHeight,
	        		true);
        } catch (Exception e) {
        	
        }

        mImageHeight = image.getHeight();
        mImageWidth = image.getWidth();

        // These are stored only after the size is known, so onConfigurationChanged can replay this
        // call.
        mSplashRes = id;
        mIsLogo = is_logo_res;
        SplashDialog.init(context, image, is_logo_res);
    }

    // create and show dislog
    public static void init(Activity context, Bitmap image, boolean is_logo_res) {
        Builder builder = new Builder(context);
        // setImage
        builder.setImage(image);
        // Always builds the translucent-theme variant, replacing any earlier instance reference
        // without dismissing it.
        instance = builder.create(false, is_logo_res);
        // Together with the empty onBackPressed this keeps the user from closing the splash; only
        // removeSplash dismisses it.
        instance.setCanceledOnTouchOutside(false);
        instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance.show();
    }

    /**
     * Text views are cleared so later hint or repair calls do nothing until a new non-logo splash
     * exists.
     */
    public static void removeSplash() {
        if (instance != null) {
            instance.dismiss();
            instance = null;
            mPatchprogress = null;
            mPatchtip = null;
            mPatchrepair = null;
        }
    }

    public static void showPatcherHint(final String hint, final String progress) {
        // Text is stored only when the views exist, so calls made while the logo layout is shown
        // are not restored later.
        if (mPatchprogress != null && mPatchtip != null) {
            mPatchprogress.setText(progress);
            mPatchtip.setText(hint);
            mHint = hint;
            mProgress = progress;
        }
    }

    public static void showPatcherRepair(final String repair) {
        if (mPatchrepair != null) {
            mPatchrepair.setText(repair);
            mRepairTip = repair;
        }
    }

    public static class Builder {

        private Context context;
        private Bitmap image;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Get splash image
         */
        public Bitmap getImage() {
            return image;
        }

        /**
         *Set splash image
         */
        public void setImage(Bitmap image) {
            this.image = image;
        }

        /**
         * full_screen chooses an opaque or a translucent full-screen theme. With is_logo_res only
         * the image is shown; otherwise the patch text views are placed and saved in the static
         * fields.
         */
        public SplashDialog create(boolean full_screen, boolean is_logo_res) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SplashDialog dialog;
            if (full_screen) {
                dialog = new SplashDialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            } else {
                dialog = new SplashDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            }
            Window window = dialog.getWindow();
            // The immersive-sticky value is written as a literal and is added only from KitKat on.
            int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 4096;
            int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            int SYSTEM_UI_FLAG_HIDE_NAVIGATION = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            int SYSTEM_UI_FLAG_FULLSCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN;
            int uiFlag = SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiFlag |= SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            uiFlag |= SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(uiFlag);

            // From Android P on, the window may lay out into a short-edge display cutout.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                int LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                lp.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
            View view;
            if (is_logo_res) {
                view = inflater.inflate(R.layout.splashlogo, null);
                // A size of -2 by -2 is WRAP_CONTENT in both directions.
                dialog.addContentView(view, new WindowManager.LayoutParams(-2, -2));
                ((ImageView) view.findViewById(R.id.img_splash)).setImageBitmap(getImage());
            } else {
                view = inflater.inflate(R.layout.splashdialog, null);
                dialog.addContentView(view, new WindowManager.LayoutParams(-2, -2));
                ((ImageView) view.findViewById(R.id.img_splash)).setImageBitmap(getImage());
                // Text positions follow the bitmap height. Example: with a 1920 px tall image the
                // tip sits 1248 px (0.65) and the progress 1344 px (0.70) from the top, both
                // centred horizontally.
                int height = image.getHeight();
                TextView txt_patchtip = (TextView) view.findViewById(R.id.patchtip);
                RelativeLayout.LayoutParams layoutParams;
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, (int) (0.65 * height), 0, 0);
                layoutParams.alignWithParent = true;
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                txt_patchtip.setLayoutParams(layoutParams);
                mPatchtip = txt_patchtip;

                TextView txt_progress = (TextView) view.findViewById(R.id.patchprogress);
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, (int) (0.70 * height), 0, 0);
                layoutParams.alignWithParent = true;
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                txt_progress.setLayoutParams(layoutParams);
                mPatchprogress = txt_progress;

                // The repair view keeps the position given in the layout file.
                mPatchrepair = (TextView) view.findViewById(R.id.patchrepair);
            }

            return dialog;
       }
    }
}
