/*
 * Sends three kinds of JSON POST requests to a remote servlet through VolleyJSONService and turns
 * each reply into one VolleyCallback outcome. Each public method builds a body from its arguments
 * plus a device id, picks a production or _Test URL from DEBUGMODE, and posts it. The anonymous
 * listener then checks the reply's error field. It passes the payload (a URL string, a data object
 * or a data array) to onSuccess, or a user-facing message to onFailure. The Context given at
 * construction is used only to create DeviceUuidFactory.
 */
package com.eltavo.tintinapp.manager;

import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.service.VolleyJSONService;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EpayrecManager {
	/**
	 * DEBUGMODE chooses between each production URL and its _Test counterpart below; with
	 * DEBUGMODE false the production ones are used.
	 */
	private static final String EPAYREC_GETLIST_URL = "https://www.app-server.example/TinTinAppServlet/epaytransrec/json/querybymberno";
	private static final String EPAYREC_POOL_NOTIFY_URL = "https://www.app-server.example/TinTinAppServlet/epay/json/getPayNotify";
	private static final String EPAYREC_POOL_OTP_NOTIFY_URL = "https://www.app-server.example/TinTinAppServlet/epay/json/getPayOTPUrl";
	private static final String EPAYREC_POOL_NOTIFY_TEST_URL = "https://www.app-server.example/TinTinAppServlet_Test/epay/json/getPayNotify";
	private static final String EPAYREC_POOL_OTP_NOTIFY_TEST_URL = "https://www.app-server.example/TinTinAppServlet_Test/epay/json/getPayOTPUrl";
	private static final String EPAYREC_GETLIST_TEST_URL = "https://www.app-server.example/TinTinAppServlet_Test/epaytransrec/json/querybymberno";
	
	private static final String TAG = "EpayrecManager";
    /**
     * Tag handed to the application's cancelPendingRequests once a reply or an error has been
     * handled.
     */
    private final String TAG_STRING_REQ = "string_req_json";
    
    private static final boolean DEBUGMODE = false;
    
    private final Context context;
    
    public EpayrecManager(Context context){  	
    	this.context = context;
    }
    
    public void doPoolNotify_ReqOtp(final String mberno, final String rectype, final String barcode
			, final VolleyCallback callback){
		 // One-element array so the anonymous listener below, which can only capture effectively
		 // final locals, can still write the message it reports.
		 final String[] errmsg = new String[1];
			JSONObject jsonObj = null;
			String reqBody = "";
			
			try{
			    // Keys are kept in ascending String.compareTo order, so the map iterates barcode,
			    // mberno, rectype, timestamp, uuid.
			    Map<String, String> sortedMap = new TreeMap<String, String>(new Comparator<String>() {
			        @Override
			        public int compare(String lhs, String rhs) {
			        	return lhs.compareTo(rhs);
			        }
			    });
			    
			    DeviceUuidFactory uuidFactory = new DeviceUuidFactory(this.context);
			    
			    // Device id with every hyphen removed, so the server receives it as one unbroken
			    // string.
			    sortedMap.put("uuid", uuidFactory.getDeviceUuid().toString().replace("-", ""));
			    sortedMap.put("mberno", mberno);
				sortedMap.put("rectype", rectype);
			    sortedMap.put("barcode", barcode);
			    // Milliseconds since the epoch at the moment the body is built.
			    sortedMap.put("timestamp", Long.toString((new Date()).getTime()));
			    
			    jsonObj = new JSONObject(sortedMap);
			    reqBody = jsonObj.toString();
			} catch (Exception e) {
				// If building the body throws, the error is only logged, reqBody stays the empty
				// string and the request is still posted with it.
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
			}
			
			String strUrl = DEBUGMODE ? EPAYREC_POOL_OTP_NOTIFY_TEST_URL : EPAYREC_POOL_OTP_NOTIFY_URL;
				
			VolleyJSONService.postRequest(strUrl, reqBody,
    				new VolleyResponseListener() {
			    @Override
			    public void onError(String message) {
					Log.e(TAG, "ERROR RESPONSE: " + message );
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
					// Connection failures are recognised by the substring NoConnectionError in the
					// message and get a network-check prompt; anything else is shown with the raw
					// message after the error prefix.
					if(message.contains("NoConnectionError")){
						errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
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
						if(jObj.has("error")){
							// Only an error value of 200, compared ignoring case, counts as
							// success, and success still needs a url field, whose string goes to
							// onSuccess.
							if(jObj.getString("error").equalsIgnoreCase("200")){
								if(jObj.has("url")){
									String linkurl = jObj.getString("url");
									callback.onSuccess(linkurl);
								} else {
									errmsg[0] = "錯誤: 找不到3D OTP驗證網址";
									callback.onFailure(errmsg[0]);
								}
							} else {
								Log.e(TAG, " xxx ERROR: " + jObj.toString());
								// A reply that is not "200" and has no "exception" field is
								// read as an empty one, so the description branch below
								// reports the server's text.
								if(jObj.optString("exception").equalsIgnoreCase("exception")){
									errmsg[0] = "錯誤:請聯絡系統管理員";
									// If description is absent, getString throws here and the
									// catch below reports the JSON error text instead of the
									// message just set.
									Log.e(TAG, "ERROR: " + jObj.getString("description"));
								} else {
									if(!jObj.has("description")){
										errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
									} else {
										String description = jObj.getString("description");
										errmsg[0] = "錯誤:" + description;
									}
								}
								callback.onFailure(errmsg[0]);
							}
						} else {
							//no error code.
							errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
							callback.onFailure(errmsg[0]);		
						}
					} catch (JSONException je) {
						Log.e(TAG, je.getMessage() != null ? je.getMessage() : "error");
						// onFailure receives the raw JSONException message, which can be null.
						callback.onFailure(je.getMessage());
					}
					// Runs after whichever branch above handled the reply, including the catch, so
					// cancellation always follows the callback.
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
			    }
    		});
	}
    
    
    /**
     * Same request and reply handling as doPoolNotify_ReqOtp, but the body adds rectranstype, it
     * posts to the getPayNotify endpoint, and success passes on the data object rather than a URL.
     */
    public void doPoolNotify(final String mberno
    		, final String rectype, final String rectranstype, final String barcode
    		, final VolleyCallback callback){
    	 final String[] errmsg = new String[1];
		
		JSONObject jsonObj = null;
		String reqBody = "";
		
		try{
		    Map<String, String> sortedMap = new TreeMap<String, String>(new Comparator<String>() {
		        @Override
		        public int compare(String lhs, String rhs) {
		        	return lhs.compareTo(rhs);
		        }
		    });
		    
		    DeviceUuidFactory uuidFactory = new DeviceUuidFactory(this.context);
		    
		    sortedMap.put("uuid", uuidFactory.getDeviceUuid().toString().replace("-", ""));
		    sortedMap.put("mberno", mberno);
		    sortedMap.put("barcode", barcode);
				sortedMap.put("rectype", rectype);
				sortedMap.put("rectranstype", rectranstype);
		    sortedMap.put("timestamp", Long.toString((new Date()).getTime()));
		    
		    jsonObj = new JSONObject(sortedMap);
		    reqBody = jsonObj.toString();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
		}
		
		String strUrl = DEBUGMODE ? EPAYREC_POOL_NOTIFY_TEST_URL : EPAYREC_POOL_NOTIFY_URL;
			
		VolleyJSONService.postRequest(strUrl, reqBody,
			new VolleyResponseListener() {
		    @Override
		    public void onError(String message) {
				Log.e(TAG, "ERROR RESPONSE: " + message );
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				if(message.contains("NoConnectionError")){
					errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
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
					if(jObj.has("error")){
						if(jObj.getString("error").equalsIgnoreCase("200")){
							// A 200 reply without data is a failure; a data value that is not an
							// object makes getJSONObject throw, which ends in the catch below.
							if(jObj.has("data")){
								//data exists.
								callback.onSuccess(jObj.getJSONObject("data"));
							} else {
								errmsg[0] = "錯誤: 找不到交易紀錄資訊";
								callback.onFailure(errmsg[0]);
							}
						} else {
							Log.e(TAG, " xxx ERROR: " + jObj.toString());
							if(jObj.optString("exception").equalsIgnoreCase("Exception")){
								errmsg[0] = "錯誤:請聯絡系統管理員";
								Log.e(TAG, "ERROR: " + jObj.getString("description"));
							} else {
								if(!jObj.has("description")){
									errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
								} else {
									String description = jObj.getString("description");
									errmsg[0] = "錯誤:" + description;
								}
							}
							callback.onFailure(errmsg[0]);
						}
					} else {
						//no error code.
						errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
						callback.onFailure(errmsg[0]);		
					}
				} catch (JSONException je) {
					Log.e(TAG, je.getMessage() != null ? je.getMessage() : "error");
					callback.onFailure(je.getMessage());
				}
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
		    }
		});
    }
    
	/**
	 * Requests records between startym and endym; unlike the other two methods, the body carries
	 * no timestamp.
	 */
	public void downloadEpayRec(final String mberno, final String rectype,
			final String startym, final String endym, final VolleyCallback callback){
		
		final String[] errmsg = new String[1];
		
		JSONObject jsonObj = null;
		String reqBody = "";
		
		try{
		    Map<String, String> sortedMap = new TreeMap<String, String>(new Comparator<String>() {
		        @Override
		        public int compare(String lhs, String rhs) {
		        	return lhs.compareTo(rhs);
		        }
		    });
		    
		    DeviceUuidFactory uuidFactory = new DeviceUuidFactory(this.context);
		    
		    sortedMap.put("uuid", uuidFactory.getDeviceUuid().toString().replace("-", ""));
		    sortedMap.put("mberno", mberno);
			sortedMap.put("rectype", rectype);
		    sortedMap.put("startym", startym);
		    sortedMap.put("endym", endym);
		    
		    jsonObj = new JSONObject(sortedMap);
		    reqBody = jsonObj.toString();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
		}
		
		String strUrl = DEBUGMODE ? EPAYREC_GETLIST_TEST_URL : EPAYREC_GETLIST_URL;
			
		VolleyJSONService.postRequest(strUrl
				, reqBody, new VolleyResponseListener() {
			    @Override
			    public void onError(String message) {
					Log.e(TAG, "ERROR RESPONSE: " + message );
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
					if(message.contains("NoConnectionError")){
						errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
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
						if(jObj.has("error")){
							// Both 200 and 404 lead to onSuccess when data is present, and data
							// must be an array or getJSONArray throws into the catch.
							if(jObj.getString("error").equalsIgnoreCase("200")){
								if(jObj.has("data")){
									//data exists.
									callback.onSuccess(jObj.getJSONArray("data"));
								} else {
									errmsg[0] = "錯誤: 找不到交易紀錄資訊";
									callback.onFailure(errmsg[0]);
								}
							} else if(jObj.getString("error").equalsIgnoreCase("404")){
								//404 is still handed back as success when data is present.
								if(jObj.has("data")){
									callback.onSuccess(jObj.getJSONArray("data"));
								} else {
									errmsg[0] = "錯誤: 找不到交易紀錄資訊";
									callback.onFailure(errmsg[0]);
								}
							} else {
								Log.e(TAG, " xxx ERROR: " + jObj.toString());
								// For any other error value, an exception field equal to
								// Exception, ignoring case, replaces the server text with a
								// contact-admin message; otherwise the description is shown.
								if(jObj.optString("exception").equalsIgnoreCase("Exception")){
									errmsg[0] = "錯誤:請聯絡系統管理員";
									Log.e(TAG, "ERROR: " + jObj.getString("description"));
								} else {
									if(!jObj.has("description")){
										errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
									} else {
										String description = jObj.getString("description");
										errmsg[0] = "錯誤:" + description;
									}
								}
								callback.onFailure(errmsg[0]);
							}
						} else {
							//no error code.
							errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
							callback.onFailure(errmsg[0]);		
						}
					} catch (JSONException je) {
						Log.e(TAG, je.getMessage() != null ? je.getMessage() : "error");
						callback.onFailure(je.getMessage());
					}
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
			    }
		});
	}
}
