package com.eltavo.tintinapp.adapter.singlechoice;

import android.os.Bundle;

/**
 * Tracks checked rows by adapter position; -1 from getCheckedPosition means nothing is checked.
 */
public interface ChoiceMode {
	/**
	 * 取得勾選的項目
	 *
	 * @return 勾選的項目的索引, id -1 沒有勾選任何項目
	 */
	public int getCheckedPosition();

	/**
	 * 改變勾選狀態
	 *
	 * @param position
	 *            要勾選的位置索引
	 * @param checked
	 *            true 勾選, false 取消勾選
	 */
	public void setChecked(int position, boolean checked);

	public boolean isChecked(int position);

	/**
	 * 儲存狀態
	 *
	 * @param bundle
	 */
	public void onSaveInstanceState(Bundle bundle);

	/**
	 * 還原狀態
	 *
	 * @param bundle
	 */
	public void onRestoreInstanceState(Bundle bundle);

	public boolean isSingleChoice();
}
