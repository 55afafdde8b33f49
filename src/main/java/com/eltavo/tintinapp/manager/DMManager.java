/*
 * Fetches the current DM data and sends DM unsubscribe requests, reporting each outcome through
 * VolleyCallback. getDmTodayUrlByWeb hands the raw reply text to onSuccess, and JSONgetTodayDM
 * turns such text into a DmUrlForm. unDMScribe posts a name and phone number with a fixed request
 * value. Both requests treat any reply with an error field as failure, and DEBUGMODE selects the
 * test or live addresses.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.DmUrlForm;
import com.eltavo.tintinapp.model.cache.FileCache;
import com.eltavo.tintinapp.service.VolleyJSONService;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DMManager {
	private static final boolean DEBUGMODE = false;
	private static final String DM_TEST_URL = "https://api.store.example/AppServlet_Test/dm/json/todayDM";
	private static final String DM_URL = "https://api.store.example/AppServlet/dm/json/todayDM";
 	private static final String DM_UNSCRIBE_TEST_URL = "https://api.store.example/AppServlet_Test/dm/json/cancelDM";
 	private static final String DM_UNSCRIBE_URL = "https://api.store.example/AppServlet/dm/json/cancelDM";
 	private static final String NO_RESIZE_RATIO = "1";
 	private static final String RESIZE_RATIO = "1";
 	private static final String RESIZE_WIDTH = "-1";
 	private static final String RESIZE_HEIGHT = "-1";
	private static final String TAG = "DMManager";
	private final String TAG_STRING_REQ = "string_req_json";
	private FileCache fileCache;
	private DmUrlForm dmUrlForm;

    public DMManager(){
    }

	public void getDmTodayUrlByWeb(final VolleyCallback callback) {
		// A one-element array lets the anonymous listener store the message.
		final String[] errmsg=new String[1];
		String json = "";
		try {
			// The map is empty, so the body posted is {}. If anything here throws, it is only
			// logged and the empty string is sent.
			Map<String, Object> map = new TreeMap<String, Object>(
					new Comparator<String>() {
						public int compare(String obj1, String obj2) {
							// 依鍵值升冪排序
							return obj1.compareTo(obj2);
						}
					});

			JSONObject jsonObj = new JSONObject(map);


			json = jsonObj.toString();

		} catch (Exception e) {

			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");

		}



		VolleyJSONService.postRequest((DEBUGMODE) ? DM_TEST_URL : DM_URL, json, new VolleyResponseListener() {

            @Override
            public void onError(String message) {
				Log.e(TAG, "ERROR RESPONSE: "+message);
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				// NoConnectionError in the message selects a hint to enable the network; any other
				// error is shown as raw text.
				if(message.contains("NoConnectionError")) {
					errmsg[0]="請啟用網路連線取得當期DM內容";
				}else{
					errmsg[0]="錯誤:"+message;

				}
				callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
				try {
					JSONObject jObj = new JSONObject(response.toString());

					// Missing fields fall back to unknown, so a failure message can always be
					// built. Example: {"error":"500"} reports code 500 with reason unknown.
					String errorcode = jObj.has("error") ? jObj.getString("error") : "unknown";

					String message = jObj.has("description") ? jObj.getString("description") : "unknown";
					String resultstr;

					// Here an error field alone means failure, whatever its value. Without one,
					// the whole reply text is passed on unparsed, ready for JSONgetTodayDM.
					if (!jObj.has("error")) {
						resultstr = response.toString();

						callback.onSuccess(resultstr);

					} else {
						resultstr = "錯誤: "+errorcode+", 原因: "+message;
						errmsg[0]=resultstr;
						callback.onFailure(errmsg[0]);
					}

				} catch (JSONException e) {

					// A reply that is not JSON gives a fixed format message rather than the
					// parser's text.
					Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
					errmsg[0]="回傳當期DM內容資料格式有誤, 請聯絡系統管理員";
					callback.onFailure("回傳當期DM內容資料格式有誤, 請聯絡系統管理員");

				}
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

			}



        });

	}

	/**
	 * Reads all seven fields with getString and getInt, which throw when a field is missing or
	 * cannot be read as that type. Any such gap returns null rather than a partly filled form, so
	 * callers must check for null.
	 */
	public DmUrlForm JSONgetTodayDM(String result) {
		int dmfrom=0, dmto=0;

		DmUrlForm todayDM =null;
		try {
			JSONObject json = new JSONObject(result);

			String theme="";
			String smallImageUrl="";
			String dmurl="";
			String rundate="";
			String deadline="";

				theme=json.getString("theme");
				dmfrom=json.getInt("dmfrom");
				dmto=json.getInt("dmto");
				dmurl=json.getString("dmurl");
				smallImageUrl=json.getString("smallImageUrl");
				rundate=json.getString("rundate");
				deadline=json.getString("deadline");

			todayDM=new DmUrlForm(theme,dmfrom,dmto,dmurl,smallImageUrl,rundate,deadline);

		} catch (JSONException | NullPointerException e) {

			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
			e.printStackTrace();

		}


		return todayDM;
	}

	/**
	 * Posts name, telno and request=unsubscribeDM. The TreeMap is empty, so the object holds only
	 * these three keys.
	 */
	public void unDMScribe(final String name, final String telno, final VolleyCallback callback) {
		final String[] errmsg=new String[1];

		JSONObject jsonObj = new JSONObject();
		String json = "";
		try {
			Map<String, Object> map = new TreeMap<String, Object>(
					new Comparator<String>() {
						public int compare(String obj1, String obj2) {
							// 依鍵值升冪排序
							return obj1.compareTo(obj2);
						}
					});

			jsonObj = new JSONObject(map);
			jsonObj.put("name",name);
			jsonObj.put("telno",telno);
			jsonObj.put("request","unsubscribeDM");

			json = jsonObj.toString();

		} catch (Exception e) {

			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");

		}

		VolleyJSONService.postRequest((DEBUGMODE) ? DM_UNSCRIBE_TEST_URL : DM_UNSCRIBE_URL, json, new VolleyResponseListener() {

            @Override
            public void onError(String message) {
				Log.e(TAG, "ERROR RESPONSE: "+message);
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				if(message.contains("NoConnectionError")) {
					errmsg[0]="請啟用網路連線進行取消訂閱紙本DM作業";
				}else{
					errmsg[0]="錯誤:"+message;

				}
				callback.onFailure(errmsg[0]);

            }

            @Override
            public void onResponse(Object response) {
				try {


				JSONObject jObj = new JSONObject(response.toString());

				String errorcode = jObj.has("error") ? jObj.getString("error") : "unknown";

				String message = jObj.has("description") ? jObj.getString("description") : "unknown";

				// Success reports a fixed confirmation text rather than the reply itself.
				if (!jObj.has("error")) {

					callback.onSuccess("取消紙本DM訂閱成功");


				} else {

					errmsg[0]="錯誤: "+errorcode+", 原因: "+message;
					callback.onFailure(errmsg[0]);
				}

				} catch (JSONException e) {

					Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
					// JSON parse errors pass the parser's message straight to onFailure.
					callback.onFailure(e.getMessage());


				}
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
			}



        });

	}

}
