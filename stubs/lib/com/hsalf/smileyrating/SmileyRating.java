// Stand-in for SmileyRating (com.hsalf.smileyrating, not served): five faces side by side, each
// showing its title; a tap picks one, which takes its face colour and is reported to the listener.
package com.hsalf.smileyrating;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/**
 * A tap on a face or a call to setRating picks that face and always tells the listener, even when
 * the face is already picked. The picked face shows its face colour, yellow until set, and the
 * others show light grey. Plain text tiles take the place of the smileys the library draws and
 * animates.
 */
public class SmileyRating extends LinearLayout {
    private static final String TAG = SmileyRating.class.getSimpleName();
    private static final int UNSELECTED_COLOR = Color.LTGRAY;

    public enum Type { NONE, GREAT, GOOD, OKAY, BAD, TERRIBLE }

    public interface OnSmileySelectedListener {
        void onSmileySelected(Type type);
    }

    private static final Type[] FACES = {Type.TERRIBLE, Type.BAD, Type.OKAY, Type.GOOD, Type.GREAT};

    private final Map<Type, TextView> faceViews = new EnumMap<>(Type.class);
    private final Map<Type, Integer> faceColors = new EnumMap<>(Type.class);
    private Type selected = Type.NONE;
    private OnSmileySelectedListener listener;

    public SmileyRating(Context context) {
        this(context, null);
    }

    public SmileyRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (final Type type : FACES) {
            TextView face = new TextView(context);
            face.setText(type.name());
            face.setGravity(Gravity.CENTER);
            face.setPadding(pad, pad, pad, pad);
            face.setBackgroundColor(UNSELECTED_COLOR);
            face.setClickable(true);
            face.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRating(type, true);
                }
            });
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(pad / 2, 0, pad / 2, 0);
            addView(face, lp);
            faceViews.put(type, face);
            faceColors.put(type, Color.YELLOW);
        }
    }

    public void setTitle(Type type, String title) {
        TextView face = faceViews.get(type);
        if (face != null)
            face.setText(title);
    }

    public void setFaceBackgroundColor(Type type, int color) {
        if (faceViews.containsKey(type)) {
            faceColors.put(type, color);
            show();
        }
    }

    public void setSmileySelectedListener(OnSmileySelectedListener listener) {
        this.listener = listener;
    }

    /** Picks a face (NONE picks none) and tells the listener; animate is accepted, nothing animates. */
    public void setRating(Type type, boolean animate) {
        selected = type;
        show();
        if (listener != null)
            listener.onSmileySelected(type);
    }

    /** Back to no face picked, without telling the listener. */
    public void resetSmiley() {
        selected = Type.NONE;
        show();
    }

    private void show() {
        for (Map.Entry<Type, TextView> e : faceViews.entrySet()) {
            boolean on = e.getKey() == selected;
            e.getValue().setBackgroundColor(on ? faceColors.get(e.getKey()) : UNSELECTED_COLOR);
            e.getValue().setSelected(on);
        }
    }
}
