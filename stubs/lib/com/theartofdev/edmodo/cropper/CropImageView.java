// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper, not served): shows a picture
// loaded from a Uri fitted centred, with a crop window the user can move (drag inside) and resize
// (drag a corner); getCroppedImageAsync cuts that part out of the bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a picture from a Uri on a worker thread, fits it centred and puts a crop window over its
 * middle 80%. getCroppedImageAsync maps that window back through the inverted image matrix to
 * bitmap pixels and delivers the cut on the main thread. Pinch zoom, rotation and flipping are
 * absent here, though the library offers them.
 */
public class CropImageView extends FrameLayout {
    private static final String TAG = CropImageView.class.getSimpleName();
    /** Pictures are loaded down-sampled by powers of two until neither side exceeds this. */
    private static final int MAX_SIDE = 2048;

    /**
     * Only ON here; the library's Guidelines also has OFF and ON_TOUCH.
     */
    public enum Guidelines { ON }

    /**
     * Only FIT_CENTER here; the library also offers CENTER, CENTER_CROP and CENTER_INSIDE.
     */
    public enum ScaleType { FIT_CENTER }

    public enum CropShape { RECTANGLE, OVAL }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Uri uri;
        private final Exception error;
        private final int sampleSize;

        CropResult(Bitmap bitmap, Uri uri, Exception error, int sampleSize) {
            this.bitmap = bitmap;
            this.uri = uri;
            this.error = error;
            this.sampleSize = sampleSize;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        /** Always null here: the crop is handed back as a bitmap, never saved to a file. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }

        public int getSampleSize() {
            return sampleSize;
        }
    }

    private static final int NONE = 0, MOVE = 1, LEFT_TOP = 2, RIGHT_TOP = 3, LEFT_BOTTOM = 4, RIGHT_BOTTOM = 5;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ProgressBar progressBar;
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix imageMatrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final float touchRadius;
    private final float minCropSide;

    private Bitmap bitmap;
    private int sampleSize = 1;
    private boolean showGuidelines;
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean showProgressBar;
    private OnCropImageCompleteListener onCropImageCompleteListener;
    private int dragMode = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minCropSide = 40 * density;
        dimPaint.setColor(0x99000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setGuidelines(Guidelines guidelines) {
        showGuidelines = guidelines == Guidelines.ON;
        invalidate();
    }

    /** FIT_CENTER, the only choice, is how the picture is always laid out. */
    public void setScaleType(ScaleType scaleType) {
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    public CropShape getCropShape() {
        return cropShape;
    }

    /** Accepted; this stand-in does not zoom, the crop window is resized instead. */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /** Loads the picture through the ContentResolver off the main thread, then shows it. */
    public void setImageUriAsync(final Uri uri) {
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                int sample = 1;
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(in, null, bounds);
                    }
                    // The picture is not turned by its EXIF orientation here, as the library does
                    // when loading.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE)
                        sample *= 2;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                        loaded = BitmapFactory.decodeStream(in, null, options);
                    }
                    if (loaded == null)
                        throw new IOException("cannot decode " + uri);
                } catch (Exception e) {
                    // A failed load is only logged and leaves no picture shown; the library
                    // reports it to an OnSetImageUriCompleteListener, which this stub does not
                    // have.
                    Log.e(TAG, "load failed: " + e);
                }
                final Bitmap result = loaded;
                final int resultSample = sample;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        bitmap = result;
                        sampleSize = resultSample;
                        layoutImage();
                    }
                });
            }
        }).start();
    }

    /** Cuts the crop window out of the picture off the main thread and hands it to the listener. */
    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        final RectF area = new RectF(cropRect);
        final Matrix toBitmap = new Matrix();
        imageMatrix.invert(toBitmap);
        toBitmap.mapRect(area);
        final int sample = sampleSize;
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                CropResult result;
                try {
                    if (source == null)
                        throw new IllegalStateException("no picture loaded");
                    int left = Math.max(0, Math.round(area.left));
                    int top = Math.max(0, Math.round(area.top));
                    int right = Math.min(source.getWidth(), Math.round(area.right));
                    int bottom = Math.min(source.getHeight(), Math.round(area.bottom));
                    if (right <= left || bottom <= top)
                        throw new IllegalStateException("empty crop window");
                    result = new CropResult(Bitmap.createBitmap(source, left, top, right - left, bottom - top),
                            null, null, sample);
                } catch (Exception | OutOfMemoryError e) {
                    result = new CropResult(null, null, e instanceof Exception ? (Exception) e : new Exception(e), sample);
                }
                final CropResult done = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                        if (onCropImageCompleteListener != null)
                            onCropImageCompleteListener.onCropImageComplete(CropImageView.this, done);
                    }
                });
            }
        }).start();
    }

    private void showProgress(boolean on) {
        progressBar.setVisibility(on && showProgressBar ? VISIBLE : GONE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Fits the picture centred and puts the crop window, 80% of it, in the middle. */
    private void layoutImage() {
        imageMatrix.reset();
        imageRect.setEmpty();
        cropRect.setEmpty();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            imageMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            imageMatrix.mapRect(imageRect);
            cropRect.set(imageRect);
            cropRect.inset(imageRect.width() * 0.1f, imageRect.height() * 0.1f);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropRect.isEmpty())
            return;
        canvas.drawBitmap(bitmap, imageMatrix, imagePaint);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(imageRect, Path.Direction.CW);
        if (cropShape == CropShape.OVAL)
            outside.addOval(cropRect, Path.Direction.CW);
        else
            outside.addRect(cropRect, Path.Direction.CW);
        canvas.drawPath(outside, dimPaint);
        if (cropShape == CropShape.OVAL)
            canvas.drawOval(cropRect, linePaint);
        else
            canvas.drawRect(cropRect, linePaint);
        if (showGuidelines) {
            for (int i = 1; i <= 2; i++) {
                float x = cropRect.left + cropRect.width() * i / 3;
                float y = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, linePaint);
                canvas.drawLine(cropRect.left, y, cropRect.right, y, linePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hit(x, y);
                lastX = x;
                lastY = y;
                return dragMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == NONE)
                    return false;
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = NONE;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only the four corners and the inside act as handles here; the library also lets each edge be
     * dragged on its own.
     */
    private int hit(float x, float y) {
        if (cropRect.isEmpty())
            return NONE;
        boolean left = Math.abs(x - cropRect.left) < touchRadius;
        boolean right = Math.abs(x - cropRect.right) < touchRadius;
        boolean top = Math.abs(y - cropRect.top) < touchRadius;
        boolean bottom = Math.abs(y - cropRect.bottom) < touchRadius;
        if (left && top) return LEFT_TOP;
        if (right && top) return RIGHT_TOP;
        if (left && bottom) return LEFT_BOTTOM;
        if (right && bottom) return RIGHT_BOTTOM;
        return cropRect.contains(x, y) ? MOVE : NONE;
    }

    /** Moves the window or one corner by (dx, dy), keeping it inside the picture and not too small. */
    private void drag(float dx, float dy) {
        RectF r = cropRect;
        switch (dragMode) {
            case MOVE:
                dx = Math.max(imageRect.left - r.left, Math.min(imageRect.right - r.right, dx));
                dy = Math.max(imageRect.top - r.top, Math.min(imageRect.bottom - r.bottom, dy));
                r.offset(dx, dy);
                break;
            case LEFT_TOP:
                r.left = Math.max(imageRect.left, Math.min(r.right - minCropSide, r.left + dx));
                r.top = Math.max(imageRect.top, Math.min(r.bottom - minCropSide, r.top + dy));
                break;
            case RIGHT_TOP:
                r.right = Math.min(imageRect.right, Math.max(r.left + minCropSide, r.right + dx));
                r.top = Math.max(imageRect.top, Math.min(r.bottom - minCropSide, r.top + dy));
                break;
            case LEFT_BOTTOM:
                r.left = Math.max(imageRect.left, Math.min(r.right - minCropSide, r.left + dx));
                r.bottom = Math.min(imageRect.bottom, Math.max(r.top + minCropSide, r.bottom + dy));
                break;
            case RIGHT_BOTTOM:
                r.right = Math.min(imageRect.right, Math.max(r.left + minCropSide, r.right + dx));
                r.bottom = Math.min(imageRect.bottom, Math.max(r.top + minCropSide, r.bottom + dy));
                break;
        }
    }
}
