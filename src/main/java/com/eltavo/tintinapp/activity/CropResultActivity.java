/*
 * Displays a cropped image on its own screen with an Up button. When the intent carries a content
 * URI, a fresh and possibly downscaled bitmap is decoded from it through the ContentResolver.
 * Without one, whatever bitmap the static field holds is shown, and the view stays empty if that
 * is null.
 */
package com.eltavo.tintinapp.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picture PhotoCropActivity cropped: the extra "URI" (decoded with the extra
 * "SAMPLE_SIZE"), or else the bitmap it left in mImage.
 */
public class CropResultActivity extends BaseActivity {
    private static final String TAG = CropResultActivity.class.getSimpleName();

    /**
     * Set by PhotoCropActivity when the crop result is a bitmap rather than a file.
     */
    public static Bitmap mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_crop_result);

        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("裁切結果");
        }

        ImageView img_crop_result = findViewById(R.id.img_crop_result);
        Uri uri = getIntent().getParcelableExtra("URI");
        if (uri != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 1 decodes at full size; 4 keeps every fourth pixel in each direction,
            // so a 4000x3000 image becomes 1000x750.
            options.inSampleSize = getIntent().getIntExtra("SAMPLE_SIZE", 1);
            // try-with-resources closes the stream even if decoding fails; a failed open is logged
            // and the view keeps no image.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                img_crop_result.setImageBitmap(BitmapFactory.decodeStream(in, null, options));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
        } else {
            // Being static, this field keeps its bitmap across screens until something replaces
            // it.
            img_crop_result.setImageBitmap(mImage);
        }
    }
}
