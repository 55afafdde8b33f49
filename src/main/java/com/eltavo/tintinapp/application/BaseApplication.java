/*
 * Sets up the process when it starts: image loading, Firebase, the SQLCipher native libraries, an
 * encrypted local database and a lazily built Volley request queue. checkDB runs before
 * initDBTable. When no key is stored yet, checkDB deletes any existing database file, and
 * initDBTable then generates a key, stores it through DBKey, and creates or upgrades each table
 * with it. Both methods read the key from the default shared preferences, so _preferences must be
 * assigned before either runs. A static instance lets other code reach the application and its
 * queue.
 */
package com.eltavo.tintinapp.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.FirebaseApp;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.database.EcmemberDBHelper;
import com.eltavo.tintinapp.database.EpaycardinfoDBHelper;
import com.eltavo.tintinapp.database.FcmMsgDBHelper;
import com.eltavo.tintinapp.database.MagItemCatalogDBHelper;
import com.eltavo.tintinapp.database.ShopDBHelper;
import com.eltavo.tintinapp.database.UtilDBHelper;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.service.ClearFromRecentService;
import com.eltavo.tintinapp.utility.DBKey;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class BaseApplication extends Application implements LifecycleObserver {
	private SharedPreferences _preferences;
	private static final String DATABASE_NAME = "TinTinDB.db";



	private static final String CERT_FILE = "tintin.crt"; // 正式
	private static final String CERT_OLD_FILE = "tintin_old.crt"; // 舊版

	/**
	 * Every table that already exists is passed to its helper's onUpgrade from OLDDB_VER to
	 * NEWDB_VER on each start, so the same upgrade step is applied every time the process starts.
	 */
	private static final int NEWDB_VER = 2;
	private static final int OLDDB_VER = 1;

	/**
	 * Assigned in onCreate, so getInstance and getContext return null until the application has
	 * been created.
	 */
	private static BaseApplication mInstance;

	private RequestQueue mRequestQueue;
	public static final String TAG = BaseApplication.class.getSimpleName();

	public static synchronized BaseApplication getInstance() {
		return mInstance;
	}

	public static Context getContext() {
		return mInstance;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so the secondary dex files are available before
		// any other setup code runs.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		//initialize Fresco
		Fresco.initialize(this);
		FirebaseApp.initializeApp(this);

		mInstance = this;
		_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// SQLCipher's native libraries must be loaded before checkDB and initDBTable open the
		// encrypted file.
		SQLiteDatabase.loadLibs(this);
		// 確認db是否存在
		checkDB();
		// 初始化db表格
		initDBTable();

		// The service is started only when a foreground process lists this package. Starting a
		// service from the background can throw IllegalStateException, which is caught and logged
		// here.
		if(!isAppIsInBackground(getApplicationContext())) {
			try {
				startService(new Intent(getApplicationContext(), ClearFromRecentService.class));
			} catch(IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
			}
		}

		// Registers the three annotated methods below for process-wide start, stop and destroy
		// events. Their bodies are empty.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		FirebaseApp.initializeApp(this);

	}

	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onAppForegrounded() {
		// App in foreground
	}

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void onAppBackgrounded() {
		// App in background

	}

	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void onDestroy() {
		// App in destroyed
	}

	/**
	 * Checks an existing database file against the stored key. An empty stored key means there is
	 * no key to open the file with, so the file is deleted and the method returns. Otherwise the
	 * stored value is decrypted through DBKey and the file is opened. A SQLiteException while
	 * opening also deletes the file, and any open handle is closed in finally.
	 */
	public void checkDB() {
		UtilDBHelper util = UtilDBHelper.getHelper(this);
		String _dbkey = _preferences.getString("dbkey", "");
		File databasePath = null;

		try {
			// If the platform path lookup throws, the same file name under the app's files
			// directory is used instead.
			databasePath = this.getDatabasePath(DATABASE_NAME);
		} //try
		catch (Exception ex) {
			Log.w(TAG, " FIND PATH FAILED, OPEN ANOTHER PATH ");
			String path = this.getFilesDir().getPath() + "/" + DATABASE_NAME;
			databasePath = new File(path);
		} //catch

		// 檢查dbkey是否有值
		if ((_dbkey != null) && _dbkey.isEmpty()) {
			// 刪除資料庫，再建立一個新的
			if ((databasePath != null) && databasePath.exists()) {
				boolean _result = databasePath.delete();
				Log.w(TAG, "資料庫啟用失敗, 重置中");
				if (_result)
					Log.w(TAG, "資料庫啟用失敗, 重置完成");
				else
					Log.w(TAG, "資料庫重置失敗, 請重新安裝APP");
			} //if
			return;
		} //if else

		// Reached only when the stored key is non-empty.
		String key = DBKey.getInstance().doDecrypt(this, _dbkey);

		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(databasePath,
					key, null);

			if (!db.isOpen())
				util.onOpen(db);

		} //try
		catch (SQLiteException ec) {
			ec.printStackTrace();
			// 刪除資料庫，再建立一個新的
			if ((databasePath != null) && databasePath.exists()) {
				boolean _result = databasePath.delete();
				Log.w(TAG, "資料庫啟用失敗, 重置中");
				if (_result)
					Log.w(TAG, "資料庫啟用失敗, 重置完成");
				else
					Log.w(TAG, "資料庫重置失敗, 請重新安裝APP");
			} //if
		} //catch
		catch (Exception e) {
			e.printStackTrace();
		} //catch
		finally {
			if ((db != null) && db.isOpen())
				db.close();
		} //finally
	} //checkDB

	public void initDBTable() {
		String _dbkey = _preferences.getString("dbkey", "");
		SecureRandom random = new SecureRandom();
		if (_dbkey == null) {
			// 130 random bits written in base 32 give at most 26 digits, since each digit carries
			// 5 bits (130 / 5 = 26). Removing is_done_encrypt makes the step below encrypt and
			// save the new key.
			_dbkey = new BigInteger(130, random).toString(32);
			_preferences.edit().remove("is_done_encrypt").apply();
		} //if
		else {
			if (_dbkey.isEmpty()) {
				_dbkey = new BigInteger(130, random).toString(32);
				_preferences.edit().remove("is_done_encrypt").apply();
			} //if
		} //if else
		// The flag is cleared whenever a key is generated, so a newly generated key is always
		// passed through DBKey.doEncrypt and saved. The key is applied first and the flag second.
		boolean isDone = _preferences.contains("is_done_encrypt");
		Log.d(TAG, "is_done_encrypt: " + isDone);

		if (!isDone) {
			_preferences.edit().putString("dbkey", DBKey.getInstance().doEncrypt(this, _dbkey)).apply();
			_preferences.edit().putBoolean("is_done_encrypt", true).apply();
		} //if

		File databasePath = null;

		try {
			databasePath = this.getDatabasePath(DATABASE_NAME);
		} //try
		catch (Exception ex) {
			Log.w(TAG, " FIND PATH FAILED, OPEN ANOTHER PATH ");
			String path = this.getFilesDir().getPath() + "/" + DATABASE_NAME;
			databasePath = new File(path);
		} //catch

		// When the file exists, the saved value is read back and decrypted, so the file is opened
		// with the key that was stored rather than the local string.
		if (databasePath.exists() && !databasePath.isDirectory()) {
			_dbkey = _preferences.getString("dbkey", "");
			UtilDBHelper utilDBHelper = UtilDBHelper.getHelper(this);
			EcmemberDBHelper ecmemberDBHelper = EcmemberDBHelper.getHelper(this);
			FcmMsgDBHelper fcmMsgDBHelper = FcmMsgDBHelper.getHelper(this);
			ShopDBHelper shopDBHelper = ShopDBHelper.getHelper(this);
			EpaycardinfoDBHelper epaycardinfoDBHelper = EpaycardinfoDBHelper.getHelper(this);
			MagItemCatalogDBHelper magItemCatalogDBHelper = MagItemCatalogDBHelper.getHelper(this);
			SQLiteDatabase db = null;

			try {
				String key = DBKey.getInstance().doDecrypt(this, _dbkey);

				db = SQLiteDatabase.openOrCreateDatabase(databasePath,
						key, null);

				if (!db.isOpen())
					utilDBHelper.onOpen(db);

				// 會員資料
				if (!utilDBHelper.isTableExists(db, "ecmember", key, false)) {
					Log.d(TAG, " ADD TABLE: ecmember");
					ecmemberDBHelper.onCreate(db);
				} //if
				else
					ecmemberDBHelper.onUpgrade(db, OLDDB_VER, NEWDB_VER);

				// 通訊商店
				if (!utilDBHelper.isTableExists(db, "shop", key, false)) {
					Log.d(TAG, " ADD TABLE: shop");
					shopDBHelper.onCreate(db);
				} //if
				else
					shopDBHelper.onUpgrade(db, OLDDB_VER, NEWDB_VER);

				// 會員的綁卡資訊
				if (!utilDBHelper.isTableExists(db, "epaycardinfo", key, false)) {
					Log.d(TAG, " ADD TABLE: epaycardinfo");
					epaycardinfoDBHelper.onCreate(db);
				} //if
				else
					epaycardinfoDBHelper.onUpgrade(db, OLDDB_VER, NEWDB_VER);

				// 推播訊息
				if (!utilDBHelper.isTableExists(db, "fcmmsg", key, false)) {
					Log.d(TAG, " ADD TABLE: fcmmsg");
					fcmMsgDBHelper.onCreate(db);
				} //if
				else
					fcmMsgDBHelper.onUpgrade(db, OLDDB_VER, NEWDB_VER);

				// ecm型錄
				if (!utilDBHelper.isTableExists(db, "ecmcatalogs", key, false)) {
					Log.d(TAG, " ADD TABLE: ecmcatalogs");
					magItemCatalogDBHelper.onCreate(db);
				} //if
				else
					magItemCatalogDBHelper.onUpgrade(db, OLDDB_VER, NEWDB_VER);

				if (db.isOpen())
					db.close();

			} //try
			catch (Exception e) {
				e.printStackTrace();
			} //catch
			finally {
				if (db != null && db.isOpen())
					db.close();
			} //finally
		} //if
		else {
			// With no database file, the decrypted key is passed to UtilDBHelper's
			// getWritableDatabase.
			_dbkey = _preferences.getString("dbkey", "");
			Log.e(TAG, " DATABASE NOT EXIST ");

			UtilDBHelper.getHelper(this)
					.getWritableDatabase(DBKey.getInstance().doDecrypt(this, _dbkey));
		} //if else

	} // initDBTable


	/**
	 * Scans the running processes for one with foreground importance whose package list contains
	 * this app's package name, and only such a match makes the result false. A null
	 * ActivityManager leaves the result true.
	 */
	private boolean isAppIsInBackground(Context context) {
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if(am != null) {
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for(String activeProcess : processInfo.pkgList) {
						if(activeProcess.equals(context.getPackageName())) {
							isInBackground = false;
						}
					}
				}
			}
		}

		return isInBackground;
	}

	/**
	 * Saves a fixed sample push message through FcmMsgDao with id 10000, marked unread, with the
	 * current time as its receive time.
	 */
	public void debugNotification() {
		FcmMsgDao dao = new FcmMsgDao(this);
		FcmMsg fd = new FcmMsg();
		fd.setTitle("測試");
		fd.setBody("測試訊息");
		fd.setTopic("debug");
		fd.setImgurl("https://www.shop.example/Picture/202011062B.jpg");
		fd.setLinkurl("https://www.shop.example/TinTin/");
		fd.setId(10000);
		fd.setRecvDateTime(new Date());
		fd.setReaded(false);
		dao.save(fd);
	}

	public RequestQueue getRequestQueue() {
		// Created on first use with the application context, so the queue lives as long as the
		// process and is shared by all callers.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return mRequestQueue;
	}

	private HostnameVerifier getHostnameVerifier() {
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
				return verifier.verify("www.shop.example ", session);
			}
		};
		return hostnameVerifier;
	}

	private TrustManager[] getWrappedTrustManagers(TrustManager[] trustManagers) {
		final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];

		return new TrustManager[]{
				new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return originalTrustManager.getAcceptedIssuers();
					}

					public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						// 交由原本的TrustManager驗證憑證鏈，再檢查有效期限
						originalTrustManager.checkClientTrusted(certs, authType);
						if(certs != null && certs.length > 0){
							certs[0].checkValidity();
						}
					}
					public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						// 交由原本的TrustManager驗證憑證鏈，再檢查有效期限
						originalTrustManager.checkServerTrusted(certs, authType);
						if(certs != null && certs.length > 0){
							certs[0].checkValidity();
						}
					}
				}
		};
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also cancels
		// requests that were added without a tag.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		VolleyLog.d("Adding request to queue: %s", req.getUrl());
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// If getRequestQueue has never been called there is nothing to cancel, so the queue is not
		// created just for this call.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}
