/*
 * Renders a shareable picture from a background chosen by the SDK language, the content text as a
 * centred line, the title, an optional subtitle and the cached icon. The text is white and
 * everything sits at fixed pixel positions. getBitmap, the ImageProvider entry point, calls
 * renderBitmap, which decodes and draws a new bitmap on every call.
 */
package com.netease.mpay.oversea.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;
import com.netease.mpay.oversea.login2.IconCache;

public class TransferImageRenderer implements ImageProvider {

    private Context context;
    private String title;
    private String subtitle;
    private String content;

    public TransferImageRenderer(Context context, String title, String subtitle, String content) {
        this.context = context;

        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
    }

    /**
     * y is the text baseline, as in Canvas.drawText. Each call builds its own white Paint at the
     * given size.
     */
    private void drawText(Canvas canvas, float size, String text, float x, float y) {
        Paint textPaint = new Paint(257);
        textPaint.setTextSize(size);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.WHITE);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        System.out.println("font: ascent:" + fontMetrics.ascent
                + "\nleading:" + fontMetrics.leading);
        canvas.drawText(text, x, y, textPaint);
        canvas.save();
        canvas.restore();
    }

    private int getBackgroundResId() {
        // EN and any language not listed share the same en_us background.
        switch (SdkManager.getInstance().getLanguage()) {
            case ZH_CN:
                return R.drawable.netease_mpay_oversea__bg_transfer_zh_cn;
            case ZH_HK:
                return R.drawable.netease_mpay_oversea__bg_transfer_zh_hk;
            case ZH_TW:
                return R.drawable.netease_mpay_oversea__bg_transfer_zh_tw;
            case EN:
                return R.drawable.netease_mpay_oversea__bg_transfer_en_us;
            case JA:
                return R.drawable.netease_mpay_oversea__bg_transfer_ja_jp;
            case KO:
                return R.drawable.netease_mpay_oversea__bg_transfer_ko_kr;
            case PT:
                return R.drawable.netease_mpay_oversea__bg_transfer_pt_pt;
            case RU:
                return R.drawable.netease_mpay_oversea__bg_transfer_ru_ru;
            case DE:
                return R.drawable.netease_mpay_oversea__bg_transfer_de_de;
            case ES:
                return R.drawable.netease_mpay_oversea__bg_transfer_es_es;
            case TH:
                return R.drawable.netease_mpay_oversea__bg_transfer_th_th;
            case VI:
                return R.drawable.netease_mpay_oversea__bg_transfer_vi_vn;
            default:
                return R.drawable.netease_mpay_oversea__bg_transfer_en_us;
        }
    }

    @Override
    public Bitmap getBitmap() {
        return renderBitmap();
    }

    public Bitmap renderBitmap() {
        Bitmap iconBitmap = IconCache.getInstance(context).getIcon();
        Bitmap bkBitmap = BitmapFactory.decodeResource(context.getResources(), getBackgroundResId());
        // Bitmaps decoded from resources are immutable by default, and a Canvas needs a mutable
        // bitmap. So the image is copied as mutable ARGB_8888 before drawing.
        bkBitmap = bkBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bkBitmap);

        TextPaint textPaint = new TextPaint(257);
        textPaint.setTextSize(36);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.WHITE);

        // content must be non-null, since its length is read. Both branches centre the text in an
        // 850-pixel-wide box starting at x 0, with spacing multiplier 1 and extra spacing 0. Only
        // the Builder branch caps the layout at one line, so on older versions long content wraps
        // onto more lines.
        StaticLayout staticLayout;
        // 区分版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            staticLayout = StaticLayout.Builder
                    .obtain(this.content, 0, this.content.length(), textPaint, 850)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0, 1)
                    .setMaxLines(1)
                    .build();
        } else {
            staticLayout = new StaticLayout(content, textPaint, 850, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        }

        // The layout draws at its own origin, so the canvas moves 44 pixels down for it and then
        // back, keeping the later coordinates absolute.
        canvas.translate(0, 44);
        staticLayout.draw(canvas);
        canvas.save();
        canvas.restore();
        canvas.translate(0, -44);

        // The title is drawn at size 36 with its baseline at (242, 444). The subtitle, at size 22
        // and (88, 512), is drawn only when non-empty.
        drawText(canvas, 36, this.title, 242, 444);
        if (!TextUtils.isEmpty(this.subtitle)) {
            drawText(canvas, 22, this.subtitle, 88, 512);
        }

        canvas.save();
        // The icon is scaled into a 120 by 120 square, from (674, 384) to (794, 504). It is
        // skipped when none is cached or it has been recycled.
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            canvas.drawBitmap(iconBitmap, null, new RectF(674, 384, 794, 504), null);
        }

        return bkBitmap;
    }
}
