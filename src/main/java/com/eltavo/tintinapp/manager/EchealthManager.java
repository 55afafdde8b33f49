/*
 * Builds signed JSON requests for a set of member account, item and barcode endpoints, and turns
 * their JSON replies into VolleyCallback outcomes. Each public method fills a key-sorted map with
 * the member number, a device identifier from DeviceUuidFactory (getStoreBarcode leaves it out), a
 * millisecond timestamp and a value from Utility.genRandomNum. It then adds a checksum computed by
 * Utility.genCheckSum over those entries and posts the map as JSON through VolleyJSONService, or
 * through EcVolleyJSONService for ecAccStore. Replies are dispatched on their error field: 200
 * leads to onSuccess, 404 to on404Failure, and any other code or unparsable text to onFailure.
 * Both listener methods cancel requests tagged TAG_STRING_REQ through BaseApplication, and the
 * only state kept between calls is the Context given at construction.
 */
package com.eltavo.tintinapp.manager;

import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.service.EcVolleyJSONService;
import com.eltavo.tintinapp.service.VolleyJSONService;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;
import com.eltavo.tintinapp.utility.Utility;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is final and each call builds its own map and listener, so one instance can issue
 * several requests without them sharing parameters.
 */
public class EchealthManager {

	/**
	 * Tag handed to BaseApplication.cancelPendingRequests in every onError and at the end of every
	 * onResponse below.
	 */
	private final String TAG_STRING_REQ = "string_req_json";
	/**
	 * Selects the test URL of each pair for every method except ecAccStore; with false the
	 * non-test URLs are used.
	 */
	private static final boolean DEBUGMODE = false; // [USING PRODUCTION SERVER]
	/**
	 * Read only by ecAccStore, so the store endpoint can be switched independently of DEBUGMODE.
	 */
	private static final boolean EC_DEBUGMODE = false; // true: for ec mall dev, false: for production (for ec mall)
	private static final String TAG = "EchealthManager";

	/**
	 * Each endpoint has a test and a non-test URL that differ only in the servlet path segment;
	 * the methods pick one with a ternary on the matching debug flag.
	 */
	private static final String ECHEALTH_GETLIST_TEST_URL = "https://www.shop.example/AppServlet_Test/echealth/json/getEchealthItemLists";
	private static final String ECHEALTH_GETLIST_URL = "https://www.shop.example/AppServlet/echealth/json/getEchealthItemLists";

	private static final String ECHEALTH_GET_ITEM_TEST_URL = "https://www.shop.example/AppServlet_Test/echealth/json/getEchealthItemInfo";
	private static final String ECHEALTH_GET_ITEM_URL = "https://www.shop.example/AppServlet/echealth/json/getEchealthItemInfo";
	
	private static final String ECHEALTH_CREATE_ACC_TEST_URL = "https://www.shop.example/AppServlet_Test/echealth/json/activateMberAccount";
	private static final String ECHEALTH_CREATE_ACC_URL = "https://www.shop.example/AppServlet/echealth/json/activateMberAccount";
	
	private static final String ECHEALTH_GET_ACC_TEST_URL = "https://www.shop.example/AppServlet_Test/echealth/json/getMberAccount";
	private static final String ECHEALTH_GET_ACC_URL = "https://www.shop.example/AppServlet/echealth/json/getMberAccount";

	private static final String ECHEALTH_GET_PAY_BARCODE_TEST_URL = "https://www.shop.example/AppServlet_Test/echealth/json/getPayBarcode";
	private static final String ECHEALTH_GET_PAY_BARCODE_URL = "https://www.shop.example/AppServlet/echealth/json/getPayBarcode";

	private static final String ECHEALTH_GET_STORE_BARCODE_TEST_URL = "https://www.shop.example/AppServlet_Test/echealth/json/getStoreBarcode";
	private static final String ECHEALTH_GET_STORE_BARCODE_URL = "https://www.shop.example/AppServlet/echealth/json/getStoreBarcode";

	private static final String ECHEALTH_EC_ACC_STORE_TEST_URL = "https://www.shop.example/AppServlet_Test/echealth/json/ecAccStore";
	private static final String ECHEALTH_EC_ACC_STORE_URL = "https://www.shop.example/AppServlet/echealth/json/ecAccStore";

	/**
	 * Used only to construct DeviceUuidFactory when a method needs the device identifier.
	 */
	private final Context context;

	public EchealthManager(Context context) {
		this.context = context;
	}

	/**
	 * Requests details for one item, identified by hid, for the given member, and delivers the
	 * reply's data object to onSuccess. Exceptions thrown while the request is built or submitted
	 * in this call are caught by the outer try and reported once through onFailure.
	 */
	public void getEchealthItem(String mberNo, String hid, final VolleyCallback callback){
		
		// One-element array so the anonymous listener can store a message: inner classes may
		// capture only effectively final locals, and the array reference stays final while its
		// slot changes.
		final String[] errmsg = new String[1];
		
		try {
			// A TreeMap with plain String comparison iterates its keys in ascending order, here
			// hid, mberno, random, timestamp, uuid, so genCheckSum sees the same order whatever
			// the insertion order.
			Map<String, String> parameters = new TreeMap<String, String>(new Comparator<String>(){
				@Override
				public int compare(String k1, String k2) {
					return k1.compareTo(k2);
				}
			});
			
			DeviceUuidFactory uuid = new DeviceUuidFactory(context);
			UUID myDeviceUuid = uuid.getDeviceUuid();
			// UUID.toString yields 36 characters with four hyphens; removing them leaves 32 hex
			// digits, e.g. 123e4567-e89b-12d3-a456-426614174000 becomes
			// 123e4567e89b12d3a456426614174000.
			String devId = myDeviceUuid.toString().replace("-","");

			parameters.put("uuid", devId);
			parameters.put("mberno", mberNo);
			parameters.put("hid", hid);
			// Milliseconds since the epoch, written as a base-ten string.
			String timestamp = Long.toString((new Date()).getTime());
			parameters.put("timestamp", timestamp);
			String random = Utility.genRandomNum();
			parameters.put("random", random);
			// The checksum is computed before it is inserted, so it covers every other entry but
			// not itself; any parameter put after this line would travel outside the checksum
			// input.
			String checksum = Utility.genCheckSum(parameters);
			parameters.put("checksum", checksum);
			// The body sent is the string form of this JSONObject copy of the map.
			JSONObject params = new JSONObject(parameters);
			String itemurl = (DEBUGMODE == true)?ECHEALTH_GET_ITEM_TEST_URL:ECHEALTH_GET_ITEM_URL;

			// The listener captures callback and the errmsg slot; every path through it ends in
			// exactly one callback method unless a callback itself throws.
			VolleyJSONService.postRequest(itemurl, params.toString(), new VolleyResponseListener() {
				@Override
				public void onError(final String message) {
					Log.e(TAG, "ERROR RESPONSE: " + message);
					// Pending requests under the shared tag are cancelled before the callback is
					// told of the error.
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
					// contains is called on message, so the service must pass non-null text; a
					// NoConnectionError description maps to a fixed connectivity hint, anything
					// else is shown after an error prefix.
					if(message.contains("NoConnectionError")){	
						errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
					}
					else{
						errmsg[0] = "錯誤:" + message;
					}
					callback.onFailure(errmsg[0]);
				}

				@Override
				public void onResponse(Object response) {
					try {
						// The reply is re-parsed from its string form, whatever object type the
						// service delivers.
						JSONObject jobj = new JSONObject(response.toString());
						if(jobj.has("error")){	
							// The status is compared as text, ignoring case: 200 with data
							// succeeds, 404 goes to on404Failure with the description or a default
							// text, and every other code falls to the generic failure branch.
							if(jobj.getString("error").equalsIgnoreCase("200")){	
								if(jobj.has("data")){
									JSONObject data = jobj.getJSONObject("data");
									// onSuccess receives the nested data object, not the whole
									// reply; a data value that is not an object makes
									// getJSONObject throw, which ends in the catch below.
									callback.onSuccess(data);
								}
								else{
									errmsg[0] = "錯誤: 取得健康金資訊失敗";
									callback.onFailure("錯誤: 取得健康金資訊失敗");
								}
							}
							else if(jobj.getString("error").equalsIgnoreCase("404")){	
								// Default text used when a 404 reply carries no description.
								String desc = "404錯誤";
								if(jobj.has("description"))
									desc = jobj.getString("description");
								callback.on404Failure(desc);	
							}
							else{
								// The whole reply is logged before the user-facing message is
								// chosen.
								Log.e(TAG, " xxx ERROR: " + jobj.toString());
								// optString yields an empty string when "exception" is missing, so
								// such a response still reaches the description checks. getString
								// still throws for a missing "description" inside the first
								// branch.
								if(jobj.optString("exception").equalsIgnoreCase("Exception")){	
									errmsg[0] = "錯誤:請聯絡系統管理員";
									Log.e(TAG, "ERROR: " + jobj.getString("description"));
								}
								else if(!jobj.has("description"))
									errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
								else{
									String message = jobj.getString("description");
									errmsg[0] = "錯誤:" + message;
								}
								callback.onFailure(errmsg[0]);
							}
						}
						else{
							// A reply without an error field counts as a failure even if it
							// carries data.
							errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
							callback.onFailure("錯誤: 回傳資料缺少error code欄位");
						}
					} catch (JSONException e) {
						// Only the log line uses the fallback text; onFailure receives getMessage
						// as it is.
						String tmp = e.getMessage() != null ? e.getMessage() : "error";
						Log.e(TAG, tmp);
						callback.onFailure(e.getMessage());
					}
					// Runs after whichever branch above completed, including the JSONException
					// catch, so each parsed or unparsable reply ends with a cancellation.
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				}
			});
		} catch (Exception e) {
			String tmp = e.getMessage() != null ? e.getMessage() : "error";
			Log.e(TAG, tmp);
			callback.onFailure(tmp);
		}
	}
	/**
	 * Posts a stored-value transaction for the member with trade, payment, point, card token,
	 * amount and bonus fields. Unlike the other methods it uses EC_DEBUGMODE and
	 * EcVolleyJSONService, logs request duration, hands callbacks the full response text rather
	 * than an extracted object, and has no outer try, so an exception while building the request
	 * propagates to the caller.
	 */
	public void ecAccStore(String mberNo, String tradeamount, String payamount, String ecpoint, String tradeno, String cardtoken, String amount, String bonus, final VolleyCallback callback){

		final String[] errmsg = new String[1];
		// The signed keys here sort as amount, bonus, cardtoken, ecpoint, mberno, payamount,
		// random, timestamp, tradeamount, tradeno, uuid.
		Map<String, String> parameters = new TreeMap<String, String>(new Comparator<String>(){
			@Override
			public int compare(String k1, String k2) {
				return k1.compareTo(k2);
			}
		});

		DeviceUuidFactory uuid = new DeviceUuidFactory(context);
		UUID myDeviceUuid = uuid.getDeviceUuid();
		String devId = myDeviceUuid.toString().replace("-","");

		parameters.put("uuid", devId);
		parameters.put("mberno", mberNo);
		try{
			parameters.put("tradeamount", tradeamount);
			parameters.put("payamount", payamount);
			parameters.put("ecpoint", ecpoint);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		parameters.put("tradeno", tradeno);

		parameters.put("amount", amount);
		parameters.put("bonus", bonus);
		parameters.put("cardtoken", cardtoken);

		String timestamp = Long.toString((new Date()).getTime());
		parameters.put("timestamp", timestamp);
		String random = Utility.genRandomNum();
		parameters.put("random", random);
		String checksum = Utility.genCheckSum(parameters);
		parameters.put("checksum", checksum);
		JSONObject params = new JSONObject(parameters);

		// Chosen by EC_DEBUGMODE, not DEBUGMODE.
		String ecstoreurl = (EC_DEBUGMODE == true)?ECHEALTH_EC_ACC_STORE_TEST_URL:ECHEALTH_EC_ACC_STORE_URL;
		final String mydata = params.toString();
		Log.w(TAG, " ===== START CONNECTION =====");
		// Start time read by both listener methods to log elapsed seconds; the anonymous class can
		// use it because it is effectively final.
		Date startdt = new Date();

		EcVolleyJSONService.postRequest(ecstoreurl, mydata, new VolleyResponseListener() {

			@Override
			public void onError(final String message) {
				Date enddt = new Date();
				// Dividing elapsed milliseconds by 1000.0 keeps the fraction: 1530 ms logs as
				// 1.53s.
				double sec = (enddt.getTime() - startdt.getTime()) / 1000.0;
				Log.w(TAG, " ===== ERROR END CONNECTION, DURACTION: " + sec + "s");
				Log.e(TAG, "ERROR RESPONSE: " + message);
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				if(message.contains("NoConnectionError")){
					errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
				}
				else{
					errmsg[0] = "錯誤:" + message;
				}
				callback.onFailure(errmsg[0]);
			}

			@Override
			public void onResponse(Object response) {
				Date enddt = new Date();
				double sec = (enddt.getTime() - startdt.getTime()) / 1000.0;
				Log.w(TAG, " ===== END CONNECTION, DURACTION: " + sec + "s");

				try {
					Log.d(TAG, " MY RESPONSE: " + response.toString());
					JSONObject jobj = new JSONObject(response.toString());
					// Same status dispatch as the other methods, but no description or data lookup
					// happens here.
					if(jobj.has("error")){
						if(jobj.getString("error").equalsIgnoreCase("200")){
							// The whole response text is passed, here and in the 404 and
							// other-code branches, so callers parse it themselves.
							callback.onSuccess(response.toString());
						}
						else if(jobj.getString("error").equalsIgnoreCase("404")){
							callback.on404Failure(response.toString());
						}
						else{
								Log.e(TAG, " xxx ERROR: " + jobj.toString());
								callback.onFailure(response.toString());
						}
					}
					else{
						errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
						callback.onFailure("錯誤: 回傳資料缺少error code欄位");
					}
				} catch (JSONException e) {
					String tmp = e.getMessage() != null ? e.getMessage() : "error";
					Log.e(TAG, tmp);
					callback.onFailure(e.getMessage());
				}
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
			}
		});
	}
	/**
	 * Fetches the member's list of items; success delivers the data array. There is no outer try,
	 * so exceptions while building the request reach the caller.
	 */
	public void getEchealthList(String mberno, final VolleyCallback callback){
		
		final String[] errmsg = new String[1];
		
		Map<String, String> parameters = new TreeMap<String, String>(new Comparator<String>(){
			@Override
			public int compare(String k1, String k2) {
				return k1.compareTo(k2);
			}
		});
		
		DeviceUuidFactory uuid = new DeviceUuidFactory(context);
		UUID myDeviceUuid = uuid.getDeviceUuid();
		String devId = myDeviceUuid.toString().replace("-","");
		
		parameters.put("uuid", devId);
		parameters.put("mberno", mberno);
		String timestamp = Long.toString((new Date()).getTime());
		parameters.put("timestamp", timestamp);
		String random = Utility.genRandomNum();
		parameters.put("random", random);
		String checksum = Utility.genCheckSum(parameters);
		parameters.put("checksum", checksum);
		JSONObject params = new JSONObject(parameters);
		String itemurl = (DEBUGMODE == true)?ECHEALTH_GETLIST_TEST_URL:ECHEALTH_GETLIST_URL;

		// The listener follows the same error and dispatch pattern as getEchealthItem; only the
		// success value and the missing-data message differ.
		VolleyJSONService.postRequest(itemurl, params.toString(), new VolleyResponseListener() {
			@Override
			public void onError(final String message) {
				Log.e(TAG, "ERROR RESPONSE: " + message);
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				if(message.contains("NoConnectionError")){	
					errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
				}
				else{
					errmsg[0] = "錯誤:" + message;
				}
				callback.onFailure(errmsg[0]);
			}
			
			@Override
			public void onResponse(Object response) {
				try {
					JSONObject jobj = new JSONObject(response.toString());
					if(jobj.has("error")){	
						if(jobj.getString("error").equalsIgnoreCase("200")){
							if(jobj.has("data")){
								// getJSONArray requires data to be an array; an object here throws
								// JSONException, which is reported through onFailure.
								JSONArray data = jobj.getJSONArray("data");
								callback.onSuccess(data);
							}
							else{
								errmsg[0] = "錯誤: 找不到健康金資訊";
								callback.onFailure("錯誤: 找不到健康金資訊");
							}
						}
						else if(jobj.getString("error").equalsIgnoreCase("404")){	
							String desc = "404錯誤";
							if(jobj.has("description"))
								desc = jobj.getString("description");
							callback.on404Failure(desc);	
						}
						else{
							Log.e(TAG, " xxx ERROR: " + jobj.toString());
							if(jobj.optString("exception").equalsIgnoreCase("Exception")){	
								errmsg[0] = "錯誤:請聯絡系統管理員";
								Log.e(TAG, "ERROR: " + jobj.getString("description"));
							}
							else if(!jobj.has("description"))
								errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
							else{
								String message = jobj.getString("description");
								errmsg[0] = "錯誤:" + message;

							}
							callback.onFailure(errmsg[0]);
						}
					}
					else{
						errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
						callback.onFailure("錯誤: 回傳資料缺少error code欄位");
					}
				} catch (JSONException e) {
					String tmp = e.getMessage() != null ? e.getMessage() : "error";
					Log.e(TAG, tmp);
					callback.onFailure(e.getMessage());
				}
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
			}
		});
	}
	/**
	 * Asks the server to activate the member's account and reports every outcome as text, deciding
	 * success from fields inside data instead of the status code alone.
	 */
	public void activateMberAcc(String mberno, final VolleyCallback callback){
		
		final String[] errmsg = new String[1];
		
		try {
			Map<String, String> parameters = new TreeMap<String, String>(new Comparator<String>(){
				@Override
				public int compare(String k1, String k2) {
					return k1.compareTo(k2);
				}
			});
			
			DeviceUuidFactory uuid = new DeviceUuidFactory(context);
			UUID myDeviceUuid = uuid.getDeviceUuid();
			String devId = myDeviceUuid.toString().replace("-","");
			
			parameters.put("uuid", devId);
			parameters.put("mberno", mberno);
			String timestamp = Long.toString((new Date()).getTime());
			parameters.put("timestamp", timestamp);
			String random = Utility.genRandomNum();
			parameters.put("random", random);
			String checksum = Utility.genCheckSum(parameters);
			parameters.put("checksum", checksum);
			
			JSONObject params = new JSONObject(parameters);
			String accurl = (DEBUGMODE == true)?ECHEALTH_CREATE_ACC_TEST_URL:ECHEALTH_CREATE_ACC_URL;

			// A 200 reply can still fail here, depending on what data contains.
			VolleyJSONService.postRequest(accurl, params.toString(), new VolleyResponseListener() {
				@Override
				public void onError(final String message) {
					Log.e(TAG, "ERROR RESPONSE: " + message);
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
					if(message.contains("NoConnectionError")){	
						errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
					}
					else{
						errmsg[0] = "錯誤:" + message;
					}
					callback.onFailure(errmsg[0]);
				}

				@Override
				public void onResponse(Object response) {
					try {
						JSONObject jobj = new JSONObject(response.toString());
						if(jobj.has("error")){	
							if(jobj.getString("error").equalsIgnoreCase("200")){
								if(jobj.has("data")){
									JSONObject data = jobj.getJSONObject("data");
									// Result being present is enough for success; its value is not
									// read, and onSuccess receives a fixed message.
									if(data.has("Result")){
										callback.onSuccess("開戶成功");
									}
									else if(data.has("ReturnCode")){
										String rtncode = data.getString("ReturnCode");
										// ReturnCode 0201 is also reported through onSuccess, with
										// a different fixed message, so callers can tell the two
										// success cases apart only by their text. Any other
										// ReturnCode fails with data's Message, or a fallback text
										// when Message is absent.
										if(rtncode.equalsIgnoreCase("0201")){
											String msg = "你已經有開戶過了";
											callback.onSuccess(msg);
										}
										else{
											String desc = data.has("Message") ? data.getString("Message") : "錯誤: 請聯絡系統管理員";
											callback.onFailure(desc);
										}
									}
									else{
										// Neither Result nor ReturnCode is present, so the failure
										// text comes from data's Message when it exists.
										String desc = data.has("Message") ? data.getString("Message") : "錯誤: 請聯絡系統管理員";
										callback.onFailure(desc);
									}
								}
								else{
									// A 200 reply with no data object is reported as a failure.
									errmsg[0] = "錯誤: 啟用樂樂健康金帳戶失敗";
									callback.onFailure("錯誤: 啟用樂樂健康金帳戶失敗");
								}
							}
							else if(jobj.getString("error").equalsIgnoreCase("404")){	
								String desc = "404錯誤";
								if(jobj.has("description"))
									desc = jobj.getString("description");
								callback.on404Failure(desc);	
							}
							else{
								Log.e(TAG, " xxx ERROR: " + jobj.toString());
								if(jobj.optString("exception").equalsIgnoreCase("Exception")){	
									errmsg[0] = "錯誤:請聯絡系統管理員";
									Log.e(TAG, "ERROR: " + jobj.getString("description"));
								}
								else if(!jobj.has("description"))
									errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
								else{
									String message = jobj.getString("description");
									errmsg[0] = "錯誤:" + message;
								}
								callback.onFailure(errmsg[0]);
							}
						}
						else{
							errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
							callback.onFailure("錯誤: 回傳資料缺少error code欄位");
						}
					} catch (JSONException e) {
						String tmp = e.getMessage() != null ? e.getMessage() : "error";
						Log.e(TAG, tmp);
						callback.onFailure(e.getMessage());
					}
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				}
			});
		} catch (Exception e) {
			String tmp = e.getMessage() != null ? e.getMessage() : "error";
			Log.e(TAG, tmp);
			callback.onFailure(tmp);
		}
	}
	/**
	 * Fetches the member's account status and delivers the Result object nested inside data to
	 * onSuccess.
	 */
	public void getAccStatus(String mberNo, final VolleyCallback callback){
		
		final String[] errmsg = new String[1];
		
		try {
			Map<String, String> parameters = new TreeMap<String, String>(new Comparator<String>(){
				@Override
				public int compare(String k1, String k2) {
					return k1.compareTo(k2);
				}
			});
			
			DeviceUuidFactory uuid = new DeviceUuidFactory(context);
			UUID myDeviceUuid = uuid.getDeviceUuid();
			String devId = myDeviceUuid.toString().replace("-","");
			
			parameters.put("uuid", devId);
			parameters.put("mberno", mberNo);
			String timestamp = Long.toString((new Date()).getTime());
			parameters.put("timestamp", timestamp);
			String random = Utility.genRandomNum();
			parameters.put("random", random);
			String checksum = Utility.genCheckSum(parameters);
			parameters.put("checksum", checksum);
			
			JSONObject params = new JSONObject(parameters);
			String accurl = (DEBUGMODE == true)?ECHEALTH_GET_ACC_TEST_URL:ECHEALTH_GET_ACC_URL;

			// Same error handling and status dispatch as getEchealthItem.
			VolleyJSONService.postRequest(accurl, params.toString(), new VolleyResponseListener() {
				@Override
				public void onError(final String message) {
					Log.e(TAG, "ERROR RESPONSE: " + message);
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
					if(message.contains("NoConnectionError")){	
						errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
					}
					else{
						errmsg[0] = "錯誤:" + message;
					}
					callback.onFailure(errmsg[0]);
				}

				@Override
				public void onResponse(Object response) {
					try {
						JSONObject jobj = new JSONObject(response.toString());
						if(jobj.has("error")){	
							if(jobj.getString("error").equalsIgnoreCase("200")){	
								if(jobj.has("data")){
									JSONObject data = jobj.getJSONObject("data");
									if(data.has("Result")){	
										// getJSONObject requires Result to be an object; any other
										// type throws and ends in the catch.
										JSONObject result = data.getJSONObject("Result");
										callback.onSuccess(result);
									}
									else{
										String desc = jobj.has("Message") ? jobj.getString("Message") : "錯誤: 請聯絡系統管理員";
										callback.onFailure(desc);
									}
								}
								else{
									errmsg[0] = "錯誤: 取得健康金帳戶資訊失敗";
									callback.onFailure("錯誤: 取得健康金帳戶資訊失敗");
								}
							}
							else if(jobj.getString("error").equalsIgnoreCase("404")){	
								String desc = "404錯誤";
								if(jobj.has("description"))
									desc = jobj.getString("description");
								callback.on404Failure(desc);	
							}
							else{
								Log.e(TAG, " xxx ERROR: " + jobj.toString());
								if(jobj.optString("exception").equalsIgnoreCase("Exception")){	
									errmsg[0] = "錯誤:請聯絡系統管理員";
									Log.e(TAG, "ERROR: " + jobj.getString("description"));
								}
								else if(!jobj.has("description"))
									errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
								else{
									String message = jobj.getString("description");
									errmsg[0] = "錯誤:" + message;
								}
								callback.onFailure(errmsg[0]);
							}
						}
						else{
							errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
							callback.onFailure("錯誤: 回傳資料缺少error code欄位");
						}
					} catch (JSONException e) {
						String tmp = e.getMessage() != null ? e.getMessage() : "error";
						Log.e(TAG, tmp);
						callback.onFailure(e.getMessage());
					}
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				}
			});
		} catch (Exception e) {
			String tmp = e.getMessage() != null ? e.getMessage() : "error";
			Log.e(TAG, tmp);
			callback.onFailure(tmp);
		}
	}
	
	/**
	 * Requests a payment barcode for the member and delivers the Result object nested inside data
	 * to onSuccess.
	 */
	public void getPayBarcode(String mberno, String bonusIdentify, final VolleyCallback callback){
		final String[] errmsg = new String[1];
		
		try {
			Map<String, String> parameters = new TreeMap<String, String>(new Comparator<String>(){
				@Override
				public int compare(String k1, String k2) {
					return k1.compareTo(k2);
				}
			});
			
			DeviceUuidFactory uuid = new DeviceUuidFactory(context);
			UUID myDeviceUuid = uuid.getDeviceUuid();
			String devId = myDeviceUuid.toString().replace("-","");
			
			parameters.put("uuid", devId);
			parameters.put("mberno", mberno);
			// bonusIdentify is sent under the key bonusIdendify; changing that key changes both
			// the field sent and the checksum input.
			parameters.put("bonusIdendify", bonusIdentify);
			String timestamp = Long.toString((new Date()).getTime());
			parameters.put("timestamp", timestamp);
			String random = Utility.genRandomNum();
			parameters.put("random", random);
			String checksum = Utility.genCheckSum(parameters);
			parameters.put("checksum", checksum);
			
			JSONObject params = new JSONObject(parameters);
			String accurl = (DEBUGMODE == true)?ECHEALTH_GET_PAY_BARCODE_TEST_URL:ECHEALTH_GET_PAY_BARCODE_URL;

			// Same error handling and status dispatch as getAccStatus.
			VolleyJSONService.postRequest(accurl, params.toString(), new VolleyResponseListener() {
				@Override
				public void onError(final String message) {
					Log.e(TAG, "ERROR RESPONSE: " + message);
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
					if(message.contains("NoConnectionError")){	
						errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
					}
					else{
						errmsg[0] = "錯誤:" + message;
					}
					callback.onFailure(errmsg[0]);
				}

				@Override
				public void onResponse(Object response) {
					try {
						// The raw reply is logged at debug level before parsing.
						Log.d(TAG, " getPayBarcode RESPONSE: " + response.toString());
						JSONObject jobj = new JSONObject(response.toString());
						if(jobj.has("error")){	
							if(jobj.getString("error").equalsIgnoreCase("200")){	
								if(jobj.has("data")){
									JSONObject data = jobj.getJSONObject("data");
									if(data.has("Result")){	
										JSONObject result = data.getJSONObject("Result");
										callback.onSuccess(result);
									}
									else{
										String desc = jobj.has("Message") ? jobj.getString("Message") : "錯誤: 請聯絡系統管理員";
										callback.onFailure(desc);
									}
								}
								else{
									errmsg[0] = "錯誤: 取得健康金支付條碼資訊失敗";
									callback.onFailure("錯誤: 取得健康金支付條碼資訊失敗");
								}
							}
							else if(jobj.getString("error").equalsIgnoreCase("404")){	
								String desc = "404錯誤";
								if(jobj.has("description"))
									desc = jobj.getString("description");
								callback.on404Failure(desc);	
							}
							else{
								Log.e(TAG, " xxx ERROR: " + jobj.toString());
								if(jobj.optString("exception").equalsIgnoreCase("Exception")){	
									errmsg[0] = "錯誤:請聯絡系統管理員";
									Log.e(TAG, "ERROR: " + jobj.getString("description"));
								}
								else if(!jobj.has("description"))
									errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
								else{
									String message = jobj.getString("description");
									errmsg[0] = "錯誤:" + message;
								}
								callback.onFailure(errmsg[0]);
							}
						}
						else{
							errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
							callback.onFailure("錯誤: 回傳資料缺少error code欄位");
						}
					} catch (JSONException e) {
						String tmp = e.getMessage() != null ? e.getMessage() : "error";
						Log.e(TAG, tmp);
						callback.onFailure(e.getMessage());
					}
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				}
			});
		} catch (Exception e) {
			String tmp = e.getMessage() != null ? e.getMessage() : "error";
			Log.e(TAG, tmp);
			callback.onFailure(tmp);
		}
	}
	
	/**
	 * Requests a store barcode for the member; no device identifier is added, so the checksum
	 * covers only mberno, random and timestamp. Success delivers the Result object nested inside
	 * data.
	 */
	public void getStoreBarcode(String mberno, final VolleyCallback callback){
		
		final String[] errmsg = new String[1];
		
		try {
			Map<String, String> parameters = new TreeMap<String, String>(new Comparator<String>(){
				@Override
				public int compare(String k1, String k2) {
					return k1.compareTo(k2);
				}
			});
			
			parameters.put("mberno", mberno);
			String timestamp = Long.toString((new Date()).getTime());
			parameters.put("timestamp", timestamp);
			String random = Utility.genRandomNum();
			parameters.put("random", random);
			String checksum = Utility.genCheckSum(parameters);
			parameters.put("checksum", checksum);
			
			JSONObject params = new JSONObject(parameters);
			String accurl = (DEBUGMODE == true)?ECHEALTH_GET_STORE_BARCODE_TEST_URL:ECHEALTH_GET_STORE_BARCODE_URL;

			// Same error handling and status dispatch as getAccStatus.
			VolleyJSONService.postRequest(accurl, params.toString(), new VolleyResponseListener() {
				@Override
				public void onError(final String message) {
					Log.e(TAG, "ERROR RESPONSE: " + message);
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
					if(message.contains("NoConnectionError")){	
						errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
					}
					else{
						errmsg[0] = "錯誤:" + message;
					}
					callback.onFailure(errmsg[0]);
				}

				@Override
				public void onResponse(Object response) {
					try {
						Log.d(TAG, " getStoreBarcode RESPONSE: " + response.toString());
						JSONObject jobj = new JSONObject(response.toString());
						if(jobj.has("error")){	
							if(jobj.getString("error").equalsIgnoreCase("200")){	
								if(jobj.has("data")){
									JSONObject data = jobj.getJSONObject("data");
									if(data.has("Result")){	
										JSONObject result = data.getJSONObject("Result");
										callback.onSuccess(result);
									}
									else{
										String desc = jobj.has("Message") ? jobj.getString("Message") : "錯誤: 請聯絡系統管理員";
										callback.onFailure(desc);
									}
								}
								else{
									errmsg[0] = "錯誤: 取得健康金儲值條碼資訊失敗";
									callback.onFailure("錯誤: 取得健康金儲值條碼資訊失敗");
								}
							}
							else if(jobj.getString("error").equalsIgnoreCase("404")){	
								String desc = "404錯誤";
								if(jobj.has("description"))
									desc = jobj.getString("description");
								callback.on404Failure(desc);	
							}
							else{
								Log.e(TAG, " xxx ERROR: " + jobj.toString());
								if(jobj.optString("exception").equalsIgnoreCase("Exception")){	
									errmsg[0] = "錯誤:請聯絡系統管理員";
									Log.e(TAG, "ERROR: " + jobj.getString("description"));
								}
								else if(!jobj.has("description"))
									errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
								else{
									String message = jobj.getString("description");
									errmsg[0] = "錯誤:" + message;
								}
								callback.onFailure(errmsg[0]);
							}
						}
						else{
							errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
							callback.onFailure("錯誤: 回傳資料缺少error code欄位");
						}
					} catch (JSONException e) {
						String tmp = e.getMessage() != null ? e.getMessage() : "error";
						Log.e(TAG, tmp);
						// Prints the stack trace as well as the log line, as does the outer catch
						// below.
						e.printStackTrace();
						callback.onFailure(e.getMessage());
					}
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			String tmp = e.getMessage() != null ? e.getMessage() : "error";
			Log.e(TAG, tmp);
			callback.onFailure(tmp);
		}
	}
}
