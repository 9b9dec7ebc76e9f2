/*
 * Runs the Photo picture flow end to end inside a Robolectric game activity with native graphics,
 * so bitmaps are really encoded and decoded. The test plays the outside apps itself. It presses
 * buttons on Photo's chooser dialog and writes the picture that a camera or gallery would return.
 * It then feeds the results back through the activity shadow and expects a crop activity to be
 * started next. The cropped 600x600 square must finally be bounded by the 200x100 limit and
 * reported to the engine as 100x100, with a non-empty file.
 */
package com.netease.messiah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.netease.game.MessiahNativeActivity;
import com.netease.ntunisdk.SdkCatchScreenshotTest;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * Kept in a field because choose() reads the intents this activity starts.
     */
    private MessiahNativeActivity game;

    /**
     * Parent folders are made first, since FileOutputStream does not create them. The bitmap is
     * blank and saved as PNG, so a file named .jpg still holds PNG data here.
     */
    private static void savePicture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Shows the engine's picture chooser and taps one of its buttons. */
    private ShadowActivity.IntentForResult choose(int button) {
        // selectPhoto(true) shows an alert dialog. The looper is idled after the click so any work
        // it posts runs before the started intent is read, which is null if nothing started.
        Photo.getInstance().selectPhoto(true);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(game).getNextStartedActivityForResult();
    }

    @Test
    public void aPictureFromTheCameraOrTheGalleryIsCroppedBoundedAndHandedToTheEngine() throws Exception {
        Engine.calls.clear();
        game = Robolectric.buildActivity(MessiahNativeActivity.class).setup().get();
        // getAppFileDirectory is a private static method, so it is called by reflection.
        String appDir = callGetAppFileDirectory();
        // A 600x600 crop fits within 200x100 only at 100x100, which is the size the callback must
        // report.
        Photo.getInstance().setMaxClipSize(200, 100);
        // Registers SdkCatchScreenshotTest.Media under the "media" authority used by MediaStore
        // URIs, so media store queries during the test have a provider to answer them.
        Robolectric.setupContentProvider(SdkCatchScreenshotTest.Media.class, "media");

        ShadowActivity.IntentForResult camera = choose(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's part: it saves the picture where the game asked (the media store names it by id).
        File shot = new File(appDir, "LocalData/capture_img/messiah_capture.jpg");
        savePicture(shot, 640, 480);
        // The camera result carries no data, so the picture is found by its file path. The crop
        // intent's data must be that file's Uri.
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(shot), crop.getData());

        ShadowActivity.IntentForResult gallery = choose(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Crop.REQUEST_PICK, gallery.requestCode);
        // A cancelled pick starts nothing. Otherwise the next choose would return that activity,
        // and the REQUEST_CROP check below would fail.
        shadowOf(game).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        gallery = choose(DialogInterface.BUTTON_NEUTRAL);
        File picked = new File(game.getCacheDir(), "picked.png");
        savePicture(picked, 800, 600);
        // The gallery returns the picked 800x600 file's Uri in the result data.
        shadowOf(game).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult cropping = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, cropping.requestCode);

        // The crop screen's part: it saves the square it cut where it was told.
        Uri cropped = cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        savePicture(new File(cropped.getPath()), 600, 600);
        shadowOf(game).receiveResult(cropping.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The final picture goes under the app directory at LocalData/capture_img/photo.jpg,
        // beside the camera capture.
        String photo = appDir + "/LocalData/capture_img/photo.jpg";
        assertEquals(Arrays.asList("Photo.OnGetPhotoPathCallback(" + photo + ",100,100)"), Engine.calls("Photo.OnGet"));
        assertTrue(new File(photo).length() > 0);
    }

    private static String callGetAppFileDirectory() throws Exception {
        java.lang.reflect.Method m = MessiahNativeActivity.class.getDeclaredMethod("getAppFileDirectory");
        m.setAccessible(true);
        // Invoked with a null receiver because the method is static.
        return (String) m.invoke(null);
    }
}
