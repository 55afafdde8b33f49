/*
 * Lets the user crop a picture whose Uri arrives in the "imageurl" extra and hands the result to
 * CropResultActivity, forwarding the "activity" extra unchanged. Below API 33 it requests external
 * storage write permission on creation. A denial closes the screen, and a grant loads the image
 * again. The check mark starts an async crop whose completion callback passes either the saved Uri
 * or, when there is none, the bitmap through CropResultActivity's static field, then closes this
 * screen; the exit button closes it without cropping.
 */
package com.eltavo.tintinapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.eltavo.tintinapp.R;

/**
 * Activity of cropping photo.
 */
public class PhotoCropActivity extends BaseActivity {

    private static final String TAG = PhotoCropActivity.class.getSimpleName();
    /**
     * Request code matched in onRequestPermissionsResult to recognise this request's answer.
     */
    private static final int REQ_WRITE_EXTERNAL_STORAGE = 13;

    private Uri mCropImageUri;
    private CropImageView cropImageView;
    private String destActivity;

    private ImageButton btn_exit;
    private ImageButton btn_forward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_photo_crop);
        initSelfActionBar();

        Intent i = getIntent();
        mCropImageUri = i.getParcelableExtra("imageurl");
        destActivity = i.getExtras().getString("activity");
        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setBackgroundColor(getResources().getColor(R.color.black_alpha0_3));
        // Grid lines on, image fitted inside the view, a rectangular frame, zoom that follows the
        // frame, and a progress bar while the image loads or is cropped.
        cropImageView.setGuidelines(CropImageView.Guidelines.ON);
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setAutoZoomEnabled(true);
        cropImageView.setShowProgressBar(true);
        Activity activity = this;
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // Write permission is requested in onCreate and checked again when the crop
                // finishes, only below API 33, which no longer grants it. Without it, the result
                // is dropped and this screen stays open.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, "無存取權限", Toast.LENGTH_LONG).show();
                } else {
                    if (result.getError() == null) {
                        Intent intent = new Intent(activity, CropResultActivity.class);
                        // The sample size tells the receiver how far the source was downsampled
                        // when the crop was made.
                        intent.putExtra("SAMPLE_SIZE", result.getSampleSize());
                        intent.putExtra("activity", destActivity);
                        if (result.getUri() != null) {
                            intent.putExtra("URI", result.getUri());
                        } else {
                            // With no Uri, the bitmap goes through a static field instead of the
                            // intent; since the shape is set to RECTANGLE above, it is passed
                            // unchanged unless the shape has been changed since.
                            CropResultActivity.mImage = cropImageView.getCropShape() == CropImageView.CropShape.OVAL
                                    ? CropImage.toOvalBitmap(result.getBitmap()) : result.getBitmap();
                        }
                        // CLEAR_TOP removes any activities above an existing CropResultActivity in
                        // the task before it receives this intent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        // On error the screen stays open, so the user can press the check mark
                        // again.
                        Log.e(TAG, "Failed to crop image", result.getError());
                        Toast.makeText(activity, "裁切圖片失敗: " + result.getError().getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // On API 33 and later no request is made, and the image is loaded only by onStart.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE_EXTERNAL_STORAGE);
        }
    }

    private void initSelfActionBar() {
        btn_exit = (ImageButton) findViewById(R.id.img_btn_exit);
        btn_forward = (ImageButton) findViewById(R.id.img_btn_ok);

        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.getCroppedImageAsync();
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_WRITE_EXTERNAL_STORAGE) {
            // An empty result array, which is given when the request is interrupted, is treated as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Loads the image again here, even though onStart has already started loading it.
                cropImageView.setImageUriAsync(mCropImageUri);
            } else {
                Toast.makeText(this, "你必須開啟外部儲存裝置寫入權限才可使用裁剪頭像功能", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads the image on every start, including returns from the permission dialog or from
        // other screens.
        cropImageView.setImageUriAsync(mCropImageUri);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
