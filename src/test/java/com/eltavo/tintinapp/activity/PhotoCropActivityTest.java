/*
 * Tests start PhotoCropActivity with a picture Uri under "imageurl" and a caller name under
 * "activity", wait for the crop view to finish loading and press OK. They then check either the
 * CropResultActivity start and its bitmap, or the error toast. The cropped bitmap travels through
 * the static CropResultActivity.mImage, not the intent, and the first test follows it into the
 * result screen.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.eltavo.tintinapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Photo crop: the picture's crop window goes to CropResultActivity; a picture that cannot be read gives the error. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCropActivityTest {

    /**
     * Pumps the main looper every 20 ms for at most 300 rounds, about six seconds, and returns
     * quietly on timeout so the following asserts report the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static PhotoCropActivity cropOk(Uri picture) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoCropActivity.class)
                .putExtra("imageurl", picture).putExtra("activity", "MemberInfoActivity");
        PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, intent).setup().get();
        // the picture loads behind the crop view's progress bar
        ViewGroup view = crop.findViewById(R.id.cropImageView);
        // The picture counts as loaded once no child of the crop view is a visible ProgressBar; if
        // no bar ever shows, the wait ends at once.
        await(() -> {
            for (int i = 0; i < view.getChildCount(); i++) {
                if (view.getChildAt(i) instanceof ProgressBar && view.getChildAt(i).getVisibility() == View.VISIBLE) return false;
            }
            return true;
        });
        // OK is pressed after the wait whether or not loading worked, which the error test relies
        // on.
        crop.findViewById(R.id.img_btn_ok).performClick();
        return crop;
    }

    @Test
    public void cropWindowIsShownAsTheResult() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "face.png");
        // A 120 by 90 black PNG; the default crop window keeps 4/5 of each side, so 120 gives 96
        // and 90 gives 72.
        ImageIO.write(new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB), "png", file);
        PhotoCropActivity crop = cropOk(Uri.fromFile(file));
        await(crop::isFinishing);
        Intent result = shadowOf(crop).getNextStartedActivity();
        assertEquals(CropResultActivity.class.getName(), result.getComponent().getClassName());
        // The caller name is passed through unchanged to the result screen.
        assertEquals("MemberInfoActivity", result.getStringExtra("activity"));
        Bitmap cropped = CropResultActivity.mImage;
        assertEquals(96, cropped.getWidth());
        assertEquals(72, cropped.getHeight());

        CropResultActivity shown = Robolectric.buildActivity(CropResultActivity.class, result).setup().get();
        ImageView image = shown.findViewById(R.id.img_crop_result);
        // Checked by identity: the result screen shows the very bitmap left in mImage.
        assertSame(cropped, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void unreadablePictureGivesTheCropError() throws Exception {
        // The file is never written, so loading fails and the toast carries "no picture loaded"
        // after the crop-failed prefix.
        cropOk(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.png")));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("裁切圖片失敗: no picture loaded", ShadowToast.getTextOfLatestToast());
    }
}
