/*
 * Tracks at most one checked position, using -1 for none, and carries that single value across a
 * save and restore of state under one Bundle key.
 */
package com.eltavo.tintinapp.adapter.singlechoice;

import android.os.Bundle;

public class SingleChoiceMode implements ChoiceMode {

	private static final String STATE_CHECKED = "checkedPosition";

	private int checkedPosition = -1;

	@Override
	public int getCheckedPosition() {
		return checkedPosition;
	}

	@Override
	public void setChecked(int position, boolean checked) {
		// Checking always replaces any earlier choice, while unchecking clears it only when the
		// given position is the current one, so unchecking 3 while 5 is checked leaves 5 checked.
		if (checked) {
			checkedPosition = position;
		} else if (isChecked(position)) {
			checkedPosition = -1;
		}
	}

	@Override
	public boolean isChecked(int position) {
		return checkedPosition == position;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putInt(STATE_CHECKED, checkedPosition);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		checkedPosition = bundle.getInt(STATE_CHECKED, -1);
	}

	@Override
	public boolean isSingleChoice() {
		return true;
	}
}
