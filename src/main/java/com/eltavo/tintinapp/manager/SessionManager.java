/*
 * Stores the login flag and the logged-in user's uid in a private SharedPreferences file named by
 * PREF_NAME, so both survive app restarts. The constructor opens the file and creates one editor,
 * and every setter reuses that editor and calls commit(), which writes synchronously before
 * returning. Readers query pref directly and fall back to false or an empty string when a key was
 * never written.
 */
package com.eltavo.tintinapp.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

// *************************************
//				SessionManager
// *************************************

public class SessionManager
{
	private static final String TAG = "SessionManager";

	// ************************************
	//				CONSTANTS
	// ************************************
	// Shared Preferences Constants
	private static final String PREF_NAME = "TinTinLogin";		// Shared pref file name

	private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
	private static final String KEY_LOGIN_UID = "loginUid";

	// ***********************************
	//			Shared Preferences Variables
	// ***********************************
	// Shared Preferences
	private SharedPreferences pref;
	// Shared Preferences editor for editing
	private SharedPreferences.Editor editor;
	// Context
	private final Context _context;
	// Shared pref mode
	private final int PRIVATE_MODE = 0;

	// ***********************************
	//		Constructor Function
	// ***********************************

	public SessionManager (Context context)
	{
		// Constructor
		this._context = context;
		// pref and editor are created only for a non-null context; every other method dereferences
		// them, so a SessionManager built with null cannot be used.
		if (this._context != null)
		{
			// Mode 0 equals Context.MODE_PRIVATE, so only this app can read the file.
			pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
			editor = pref.edit();
		}
	}

	/**
	 * ================================================================================
	 * Create login session
	 * @param	isLoggedIn 是否登入
	 * ================================================================================
     */
	public void setLogin(boolean isLoggedIn)
	{

		// setLogin does not touch the stored uid; callers clear it separately with deleteLoginUid.
		editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
		// commit changes
		editor.commit();
		Log.d(TAG,"User login session modified!");
	}

	/**
	 * ================================================================================
	 * Get stored session data
	 * @return 是否登入
	 * ================================================================================
     */
	public boolean isLoggedIn(){
		// Defaults to false, so a fresh install or a cleared file reads as logged out.
		return pref.getBoolean(KEY_IS_LOGGED_IN, false);
	}


	/**
	 * ================================================================================
	 * 取得登入者的uid
	 * @return String: 取得的loginUid
	 * ================================================================================
     */
	public String getLoginUid()
	{
		return pref.getString(KEY_LOGIN_UID, "");
	}

	/**
	 * ================================================================================
	 * 設定登入者的uid
	 * @param loginUid 傳入的uid
	 * ================================================================================
     */
	public void setLoginUid(String loginUid)
	{
		this.editor.putString(KEY_LOGIN_UID, loginUid);
		// commit changes
		this.editor.commit();
	}

	/**
	 * ================================================================================
	 * 刪除STOREDPREF內 key = loginUid的member_id
	 * ================================================================================
     */
	public void deleteLoginUid()
	{
		// Removes the key instead of storing a blank value; afterwards getLoginUid falls back to
		// its empty-string default.
		this.editor.remove(KEY_LOGIN_UID);
		// commit changes
		this.editor.commit();
	}
}
