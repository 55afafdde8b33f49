package com.eltavo.tintinapp.utility.decorator;

import android.content.Context;

/**
 * List divider from the theme's android:listDivider, drawn by the RecyclerView library's own
 * decoration; orientation is LinearLayoutManager.VERTICAL (1) or HORIZONTAL (0).
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    private static final String TAG = DividerItemDecoration.class.getSimpleName();

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
