/*
 * Turns the carrier code from the intent into a Code128 barcode sized to its ImageView, and shows
 * the code as text below the toolbar. onCreate only reads the extra and sets the label. The
 * barcode is drawn later, in onWindowFocusChanged, once the view has been measured. That drawing
 * goes through encodeAsBitmap, which asks ZXing for a bit matrix and paints each module black or
 * white.
 */
package com.eltavo.tintinapp.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Shows the member's e-invoice carrier (extra "invoice", e.g. "/ABC1234") as a Code128 barcode
 * with its text, for the cashier to scan.
 */
public class InvoiceActivity extends BaseActivity {
    private static final String TAG = InvoiceActivity.class.getSimpleName();
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    private ImageView img_invoice_barcode;
    /**
     * Stays empty when the extra is missing; ZXing then rejects the empty contents with an
     * IllegalArgumentException, which is logged, and no barcode appears.
     */
    private String phonecode = "";
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_invoice);

        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("載具條碼");
        }

        if (getIntent().getStringExtra("invoice") != null) {
            phonecode = getIntent().getStringExtra("invoice");
        }
        img_invoice_barcode = findViewById(R.id.img_invoice_barcode);
        TextView txt_invoice_no = findViewById(R.id.txt_invoice_no);
        txt_invoice_no.setText("載具條碼：" + phonecode);
    }

    // NOTE : view sizes from getWidth() & getHeight() are only known once the window has focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // Runs on every focus change, gained or lost, so the barcode is re-encoded each time
            // at the view's current size.
            bitmap = encodeAsBitmap(phonecode, img_invoice_barcode.getWidth(), img_invoice_barcode.getHeight());
            img_invoice_barcode.setImageBitmap(bitmap);
        } catch (WriterException | IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
        }
    }

    private Bitmap encodeAsBitmap(String contents, int desiredWidth, int desiredHeight) throws WriterException {
        // ZXing returns a matrix wider than desiredWidth when the code needs more modules than
        // that width allows; the bitmap takes the matrix's own size, not the requested one.
        BitMatrix result = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_128,
                desiredWidth, desiredHeight, null);
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major layout: pixel (x, y) sits at y * width + x; for example, x 5 on row 2 of a
        // 300-wide matrix is index 605.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap barcode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the rows are packed one after another with no gap.
        barcode.setPixels(pixels, 0, width, 0, 0, width, height);
        return barcode;
    }
}
