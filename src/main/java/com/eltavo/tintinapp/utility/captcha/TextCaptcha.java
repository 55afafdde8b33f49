/*
 * Builds a random answer and draws it into a bitmap inside the constructor: a flat light
 * background, then random noise lines, then each character in its own slot with its own tilt. The
 * answer stays in the object for checkAnswer. The bitmap is handed out by getImage until
 * recycleImage frees it; after that getImage returns null.
 */
package com.eltavo.tintinapp.utility.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.security.SecureRandom;

/**
 * A picture of random characters for the user to type back, drawn on a light background with a
 * few noise lines and slightly tilted letters.
 */
public class TextCaptcha {

    private static final String TAG = TextCaptcha.class.getSimpleName();

    // letters that can be told apart in the picture: no I/l, O/o, etc.
    private static final String LETTERS_NO_SIMILAR = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz";
    private static final int NOISE_LINES = 6;
    // size used while the image view has no size yet
    private static final int DEFAULT_WIDTH = 300;
    private static final int DEFAULT_HEIGHT = 100;

    public enum TextOptions {
        LETTERS_NO_SIMILAR_ONLY
    }

    private final SecureRandom random = new SecureRandom();
    private final String answer;
    private Bitmap image;

    public TextCaptcha(int width, int height, int length, TextOptions options) {
        // A size of zero or less, as from a view not yet laid out, falls back to the defaults,
        // because Bitmap.createBitmap rejects sizes that are not positive.
        int w = width > 0 ? width : DEFAULT_WIDTH;
        int h = height > 0 ? height : DEFAULT_HEIGHT;

        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS_NO_SIMILAR.charAt(random.nextInt(LETTERS_NO_SIMILAR.length())));
        }
        answer = sb.toString();

        image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(240, 240, 240));

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(2);
        for (int i = 0; i < NOISE_LINES; i++) {
            linePaint.setColor(randomColor());
            canvas.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h), linePaint);
        }

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(h * 0.6f);
        textPaint.setFakeBoldText(true);
        // The width is split into length + 1 slots and each character sits half a slot in. For 300
        // px and 4 letters a slot is 60 px, the letters start at x = 30, 90, 150 and 210, and 90
        // px stay free on the right.
        float charWidth = (float) w / (length + 1);
        for (int i = 0; i < length; i++) {
            textPaint.setColor(randomColor());
            float x = charWidth * (i + 0.5f);
            float y = h * 0.7f;
            canvas.save();
            // The tilt is a whole number of degrees from -15 to 14 about the glyph's baseline
            // start. save and restore keep one letter's rotation from adding to the next one's.
            canvas.rotate(random.nextInt(30) - 15, x, y);
            canvas.drawText(String.valueOf(answer.charAt(i)), x, y, textPaint);
            canvas.restore();
        }
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Letter case does not matter.
     */
    public boolean checkAnswer(String ans) {
        return ans != null && ans.equalsIgnoreCase(answer);
    }

    public void recycleImage() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
    }

    private int randomColor() {
        // Each channel stays below 150, so every line and letter is clearly darker than the
        // 240-grey background.
        return Color.rgb(random.nextInt(150), random.nextInt(150), random.nextInt(150));
    }
}
