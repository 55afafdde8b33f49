/*
 * Fetches today's event list from a servlet and parses event rows into EventUrlForm objects.
 * getEventTodayUrlByWeb posts a body built from an empty sorted map, so the server receives {}.
 * When the reply has no error field, it passes the untouched reply string to onSuccess.
 * JSONgetTodayEvent is a separate, synchronous parser that takes a JSON string with a rows array
 * and returns a list, or null when there are no rows or any row is malformed.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.EventUrlForm;
import com.eltavo.tintinapp.service.VolleyJSONService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventManager {
	private static final String TAG = "EventManager";
	private static final String EVENT_URL = "https://www.app-server.example/TinTinAppServlet/action/json/todayAction";
	private static final String EVENT_TEST_URL = "https://www.app-server.example/TinTinAppServlet_Test/action/json/todayAction";
	private static final String RESIZE_RATIO = "1";
	private static final String NO_RESIZE_WIDTH = "-1";
	private static final String NO_RESIZE_HEIGHT = "-1";
	private static final boolean DEBUGMODE = false;
		
    private final String TAG_STRING_REQ = "string_req_json";
    
    private List<EventUrlForm> eventUrlForm;
	
	public void getEventTodayUrlByWeb(final VolleyCallback callback){
		final String[] errmsg = new String[1];
		
		JSONObject jsonObj = new JSONObject();
		String reqBody = "";
		
		try{
		    Map<String, String> sortedMap = new TreeMap<String, String>(new Comparator<String>() {
		        @Override
		        public int compare(String lhs, String rhs) {
		        	return lhs.compareTo(rhs);
		        }
		    });
		    		   
		    jsonObj = new JSONObject(sortedMap);
		    reqBody = jsonObj.toString();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
		}
		
		String strUrl = DEBUGMODE ? EVENT_TEST_URL : EVENT_URL;
		VolleyJSONService.postRequest(strUrl
				, reqBody, new VolleyResponseListener() {
			    @Override
			    public void onError(String message) {
					Log.e(TAG, "ERROR RESPONSE: " + message );
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
					if(message.contains("NoConnectionError")){
						errmsg[0] = "請啟用網路連線取得活動資訊";
					} else {
						errmsg[0] = "錯誤:" + message;
					}
					callback.onFailure(errmsg[0]);	
				}
			    @Override
			    public void onResponse(Object response) {
			    	JSONObject jObj;
					try{
						jObj = new JSONObject(response.toString());
						String err = "unknown";
						String des = "unknown";
						// The defaults of unknown fill the message when error or description is
						// missing; any reply with an error field fails whatever its value, so
						// error 200 with description ok still goes to onFailure.
						if(jObj.has("error")) err = jObj.getString("error");
						if(jObj.has("description")) des = jObj.getString("description");
						
						if(jObj.has("error")){
							//has error.
							errmsg[0] = "錯誤: " + err + ", 原因: " + des;
							callback.onFailure(errmsg[0]);	
						} else {
							//No Error
							callback.onSuccess(response.toString());
						}
					} catch (JSONException je) {
						Log.e(TAG, je.getMessage() != null ? je.getMessage() : "error");
						// A reply that is not a JSON object lands here and gets a fixed
						// contact-admin message rather than the parser text.
						errmsg[0] = "活動資訊取得有誤, 請聯絡系統管理員";
						callback.onFailure(errmsg[0]);	
					}
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
			    }
		});
	}
	
	public List<EventUrlForm> JSONgetTodayEvent(final String result){
			
	        try {
	        	JSONObject jObj = new JSONObject(result);	
				
				List<EventUrlForm> eventurl = new ArrayList<EventUrlForm>();
				
					JSONArray row = jObj.getJSONArray("rows");
					
					// An empty rows array gives null rather than an empty list, so callers see
					// null both here and on any parse failure.
					if(row.length() == 0){//NULL CASE
						Log.e(TAG, "XXX NULL XXX");
						return null;
					}
				
					for (int i = 0; i < row.length(); i++)
					{
						// Each row is read as a string and re-parsed, so rows must be JSON
						// objects; every field below is required, and one missing or mistyped
						// field discards the whole list.
						JSONObject eventobj = new JSONObject(row.getString(i));
						eventurl.add(new EventUrlForm(eventobj.getString("name")
									, eventobj.getBoolean("enabled")
									, eventobj.getInt("order")
									, eventobj.getString("iconurl") //icon
			    					, eventobj.getString("actionurl") //actionurl
			    					, eventobj.getString("rundate") //rundate
			    					, eventobj.getString("deadline")) //deadline
			    					);
					}
					
					return eventurl;
			} catch (JSONException|NullPointerException e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
				return null;
			}
	}
}
