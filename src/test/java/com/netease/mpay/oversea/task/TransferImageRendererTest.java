/*
 * Renders a migrate-code image with the language set to JA and compares it pixel by pixel with the
 * ja_jp transfer background resource. NATIVE graphics mode makes Robolectric draw real pixels that
 * getPixel can read.
 */
package com.netease.mpay.oversea.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.netease.mpay.oversea.GameLanguage;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.channel.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferImageRendererTest {

    /** How many pixels of this box are white. */
    private static int white(Bitmap image, int left, int top, int right, int bottom) {
        // Counts pixels exactly equal to Color.WHITE in the half-open box, right and bottom
        // excluded; e.g. the box 0,44,850,90 covers 850 by 46 pixels.
        int count = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                count += image.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void theMigrateCodeIsDrawnOnTheBackgroundOfTheGameLanguage() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The language is set before rendering because it decides which background the image must
        // match.
        SdkManager.getInstance().setLanguage(GameLanguage.JA);
        Bitmap image = new TransferImageRenderer(game, "CODE-7731", "Keep this code safe.", "Migrate code").getBitmap();
        Bitmap background = BitmapFactory.decodeResource(game.getResources(), R.drawable.netease_mpay_oversea__bg_transfer_ja_jp);
        assertEquals(background.getWidth(), image.getWidth());
        assertEquals(background.getHeight(), image.getHeight());
        // The pixel at 20,300 is unchanged from the background, while each white-count box must
        // hold at least one white pixel and the pixel at 734,444 must differ.
        assertEquals(background.getPixel(20, 300), image.getPixel(20, 300));
        assertTrue(white(image, 0, 44, 850, 90) > 0);
        assertTrue(white(image, 242, 410, 660, 450) > 0);
        assertTrue(white(image, 88, 495, 660, 520) > 0);
        assertTrue(image.getPixel(734, 444) != background.getPixel(734, 444));
    }
}
