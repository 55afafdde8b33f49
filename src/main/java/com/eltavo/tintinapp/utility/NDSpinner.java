/*
 * Both setSelection overloads compare the new position with the current one before delegating.
 * When they are equal, the base class raises no selection event, so fireSameSelected calls the
 * listener directly with the selected view and id.
 */
package com.eltavo.tintinapp.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports a selection again when the item already selected is picked.
 */
public class NDSpinner extends Spinner {

    private static final String TAG = NDSpinner.class.getSimpleName();

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // This is read before super changes the selection; read afterwards, the two positions
        // would always match.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            fireSameSelected(position);
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            fireSameSelected(position);
        }
    }

    private void fireSameSelected(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        // With no listener set, a repeated pick is simply ignored.
        if (listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
