/*
 * Shows a splash image for 1.5 seconds, then closes itself and starts MainActivity. If the task
 * was only brought to the front, it closes at once without showing the image. onDestroy cancels
 * the pending start and frees the bitmap.
 */
package com.eltavo.tintinapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.utility.BitmapUtils;

public class WelcomeActivity extends AppCompatActivity {
    private static final String TAG = "WelcomeActivity";
    private static final int REQ_CLOSE = 1;
    private ImageView imageView;
    private TextView debug_testview;
    Bitmap bitmap;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // 已在背景執行時被帶到前景, 不再顯示歡迎畫面
        if ((Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT & intent.getFlags()) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        imageView = findViewById(R.id.img_welcome);
        debug_testview = findViewById(R.id.txt_verno);
        debug_testview.setVisibility(View.INVISIBLE);
        int width = 210, height = 375;
        // Decodes the background at a reduced sample size for a 210 by 375 target to save memory.
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.bg_welcome, width, height);
        imageView.setImageBitmap(bitmap);
        handler = new Handler();
        // Runs on the main thread after 1500 ms; it calls finish before startActivity, so this
        // screen is not kept in the back stack.
        handler.postDelayed(() -> {
            finish();
            Intent it = new Intent();
            it.setClass(WelcomeActivity.this, MainActivity.class);
            startActivity(it);
        }, 1500);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removes the pending delayed start, so MainActivity is not launched after this
            // activity is destroyed early.
            handler.removeCallbacksAndMessages(null);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }


}
