/*
 * Sends a contact-us question to the server and turns the reply into a VolleyCallback success or
 * failure. doSubmitEcquestion builds the body with genJSON and posts it through VolleyJSONService.
 * It then maps network errors, reply codes and malformed replies to display messages. DEBUGMODE
 * picks the test or the live address.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.Ecquestion;
import com.eltavo.tintinapp.service.VolleyJSONService;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsManager {
	private static final boolean DEBUGMODE = false;
	private static final String CONTACT_TEST_URL = "https://api.store.example/AppServlet_Test/ecquestion/json/insertEcquestion";
	private static final String CONTACT_URL = "https://api.store.example/AppServlet/ecquestion/json/insertEcquestion";
	private static final String TAG = "ContactUsManager";
	private final String TAG_STRING_REQ = "string_req_json";

    public ContactUsManager(){
    }

	public void doSubmitEcquestion(final VolleyCallback callback, Ecquestion ecquestion) {
		// A one-element array lets the anonymous listener assign the message.
		final String[] errmsg=new String[1];

		VolleyJSONService.postRequest((DEBUGMODE) ? CONTACT_TEST_URL : CONTACT_URL, genJSON(ecquestion).toString(), new VolleyResponseListener() {

            @Override
            public void onError(String message) {
                Log.e(TAG, "ERROR RESPONSE: "+message);
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
				// Volley's error text is matched on NoConnectionError to show a network hint in
				// place of the raw message.
				if(message.contains("NoConnectionError")) {
					errmsg[0]="請檢查網路是否可連線到網際網路後再重試";
				}else{
					errmsg[0]="錯誤:"+message;
				}
				callback.onFailure(errmsg[0]);
            }

            @Override
            public void onResponse(Object response) {
            	try{
					JSONObject json = new JSONObject(response.toString());
					String result;
					String resultstr;

					if (json.has("error")) {
						String errorcode = json.getString("error");
						// Success is the string code 200, compared ignoring case; the reply's
						// description is then passed to onSuccess.
						if (errorcode.equalsIgnoreCase("200")) {
							result = json.getString("description");
							callback.onSuccess(result);
						} else {
							Log.e(TAG,"ERROR: "+json);

							// "exception" is optional. When it equals "Exception", the description
							// is only logged and a generic text is shown.
							if (!json.optString("exception").equalsIgnoreCase("Exception")) {
								if(json.has("description")) {
									result = json.getString("description");
									errmsg[0] = "錯誤:" + result;
								}else{
									resultstr = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
									errmsg[0] = resultstr;
								}
							}else{
								resultstr = "錯誤:請聯絡系統管理員";
								Log.e(TAG, "ERROR: " + json.getString("description"));
								errmsg[0] = resultstr;
							}
							callback.onFailure(errmsg[0]);
						}
					}else{
						// A reply without an error field counts as failure, even if it has a
						// description.
						resultstr = "錯誤: 回傳資料缺少error code欄位";
						errmsg[0]=resultstr;
						callback.onFailure(resultstr);
					}
				} catch (JSONException e) {

					// A reply that is not JSON reports the parser's message, which may be null.
					Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
					callback.onFailure(e.getMessage());

				}
				// Pending requests tagged string_req_json are cancelled after every reply,
				// whatever its outcome.
				BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);
            }
        });

	}


	/**
	 * Copies the five question fields into a new object. On JSONException the object is returned
	 * with the fields added so far.
	 */
	private JSONObject genJSON(Ecquestion ecquestion) {

		JSONObject json = new JSONObject();

		try {
			json.put("name",ecquestion.getName());
			json.put("orderid",ecquestion.getOrderid());
			json.put("telno",ecquestion.getTelno());
			json.put("email",ecquestion.getEmail());
			json.put("question",ecquestion.getQuestion());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
		}
		return json;
	}

}
