package com.eltavo.tintinapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * Divider between the rows of a vertical list, drawn with the given drawable (its intrinsic
 * height is the divider's thickness).
 */
public class MyDividerItemDecoration extends DividerItemDecoration {

    private static final String TAG = MyDividerItemDecoration.class.getSimpleName();

    public MyDividerItemDecoration(Context context, int drawableResId) {
        super(context, VERTICAL);
        Drawable divider = ContextCompat.getDrawable(context, drawableResId);
        if (divider != null) {
            setDrawable(divider);
        }
    }
}
