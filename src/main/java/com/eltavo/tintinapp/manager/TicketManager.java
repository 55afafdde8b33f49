/*
 * Reads and updates a member's e-coupons through one ticket servlet and converts its replies into
 * Ececoupon objects. Every network method builds a JSON body, adds a request field naming the
 * operation (update, activate or changestatus), posts it with VolleyJSONService and reports back
 * only through the given callback from the listener. The two fetch methods differ only in request
 * tagging and cancellation. activateTicket and setTicketStatus use a TicketVolleyCallback, which
 * separates transport failures (onFailure) from server or parse errors (onError). JSONgetTickets
 * turns a fetch reply into a list, returning null on empty or malformed input; most requests also
 * carry the device id from DeviceUuidFactory with its dashes removed.
 */
package com.eltavo.tintinapp.manager;

import android.content.Context;
import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.TicketVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.Ececoupon;
import com.eltavo.tintinapp.model.Ececoupontype;
import com.eltavo.tintinapp.service.VolleyJSONService;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * *************************************
 * TicketManager
 * *************************************
 */

public class TicketManager
{
	private final static String TAG = "TicketManager";
	/**
	 * Tag attached only by getMyEcouponByWeb_Main; that method cancels requests under it after
	 * each reply or error.
	 */
	private final String TAG_STRING_TICKET_REQ = "string_req_ticket_json";
	// ***************************************************
	//				Ticket SERVLET URL 設定
	// ***************************************************
	private static final String TICKET_TEST_URL = "https://www.shop-server.example/TinTinAppServlet_Test/ececoupon/json/ownerecoupon";
	private static final String TICKET_URL = "https://www.shop-server.example/TinTinAppServlet/ececoupon/json/ownerecoupon";

	// ***************************************************
	//				DEBUG MODE 設定
	// ***************************************************
	private static final boolean DEBUGMODE = false;												// true 時改用測試站 URL

	// ***********************************
	//		Constructor 相關 Variables
	// ***********************************
	private final Context context;

	// ***********************************
	//		Constructor Function
	// ***********************************
	public TicketManager(Context context)
	{
		// The stored context is used only to build a DeviceUuidFactory for the uuid field.
		this.context = context;
	}

	// ***************************************************
	//		取得mberno會員目前所有折價券的資料(需會員帳號):
	// ***************************************************
	public void getMyEcouponByWeb(final String mberno, final long lastdt, boolean needsync, final VolleyCallback callback)
	{
		// Single-element array so the anonymous listener can write the message it passes to the
		// callback.
		final String[] errmsg = new String[1];
		try
		{
			// ******************************************
			// 將uuid, mberno 等參數放入JSONobject
			// ******************************************
			JSONObject jsonobj = new JSONObject();
			// The UUID's canonical text form has 36 characters; removing the four dashes sends 32
			// hex digits.
			jsonobj.put("uuid",new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-",""));
			jsonobj.put("mberno", mberno);
			// lastdt is sent as a JSON number and needsync as a boolean, both unchanged.
			jsonobj.put("lastdt", lastdt);
			jsonobj.put("needsync", needsync);
			jsonobj.put("request", "update");

			String tickurl;
			tickurl = TICKET_URL;
			// DEBUGMODE is a compile-time constant, so only one URL is ever used in a given build.
			if (DEBUGMODE)
			{
				tickurl = TICKET_TEST_URL;
				Log.e(TAG, "##### Run TEST mode #####");
			}

			// 傳至Server
			// 包含URL, json字串 => VolleyJSONService.java
			VolleyJSONService.postRequest(tickurl, jsonobj.toString(), new VolleyResponseListener()
			{
				@Override
				public void onError(String message)
				{
					Log.e(TAG, "ERROR RESPONSE: " + message);

					// NoConnectionError in the transport message gets a request to enable the
					// network; any other text is prefixed and passed on.
					if(message.contains("NoConnectionError"))
					{
						errmsg[0] = "請啟用網路連線以取得我的折價券資訊";
					}
					else
					{
						errmsg[0] = "錯誤:" + message;
					}

					// ************************************************************
					//						call back
					// ************************************************************
					callback.onFailure(errmsg[0]);

				}
				@Override
				public void onResponse(Object response)
				{
					try
					{
						// ************************************************************
						//						server 回傳JSON含error欄位即視為失敗
						// ************************************************************
						JSONObject responsejsonAns = new JSONObject(response.toString());

						// The mere presence of error marks failure, so a successful reply must
						// omit that key entirely.
						if(responsejsonAns.has("error"))
						{
							errmsg[0] = (responsejsonAns.has("description")) ? responsejsonAns.getString("description") : "取得折價券資訊失敗";

							// ************************************************************
							//						call back
							// ************************************************************
							callback.onFailure(errmsg[0]);
						}
						else
						{
							// The caller receives the unparsed response, whose string form
							// JSONgetTickets accepts.
							callback.onSuccess(response);
						}

					}
					catch(JSONException jsonException)
					{
						// Replies that are not a JSON object end here and reach the caller through
						// onFailure, the same channel as transport errors.
						Log.e(TAG, (jsonException.getMessage() != null) ? jsonException.getMessage() : "取得折價券資訊格式有誤");
						// ************************************************************
						//						call back
						// ************************************************************
						callback.onFailure(jsonException.getMessage());
					}

				}
			});
		}
		catch(Exception e)
		{
			// Exceptions while building or sending the request are only logged and never reach the
			// callback.
			Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
		}
	}

	// ***************************************************
	//	取得mberno會員目前所有折價券的資料(需會員帳號):
	// ***************************************************
	public void getMyEcouponByWeb_Main(final String mberno, final long lastdt, boolean needsync, final VolleyCallback callback)
	{
		// Body and response handling match getMyEcouponByWeb. The only difference is that
		// TAG_STRING_TICKET_REQ is passed to postRequest, and requests under that tag are
		// cancelled after each reply.
		final String[] errmsg = new String[1];
		try
		{
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("uuid",new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-",""));
			jsonobj.put("mberno", mberno);
			jsonobj.put("lastdt", lastdt);
			jsonobj.put("needsync", needsync);
			jsonobj.put("request", "update");

			String tickurl;
			tickurl = TICKET_URL;
			if (DEBUGMODE)
			{
				tickurl = TICKET_TEST_URL;
				Log.e(TAG, "##### Run TEST mode #####");
			}

			// 傳至Server (帶 request tag)
			// 包含URL, json字串 => VolleyJSONService.java
			VolleyJSONService.postRequest(tickurl, jsonobj.toString(),TAG_STRING_TICKET_REQ, new VolleyResponseListener()
			{
				@Override
				public void onError(String message)
				{
					Log.e(TAG, "ERROR RESPONSE: " + message);
					// Unlike getMyEcouponByWeb, errors here also cancel every request still
					// pending under TAG_STRING_TICKET_REQ.
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_TICKET_REQ);

					if(message.contains("NoConnectionError"))
					{
						errmsg[0] = "請啟用網路連線以取得我的折價券資訊";
					}
					else
					{
						errmsg[0] = "錯誤:" + message;
					}

					// ************************************************************
					//						call back
					// ************************************************************
					callback.onFailure(errmsg[0]);

				}
				@Override
				public void onResponse(Object response)
				{
					try
					{
						// ************************************************************
						//						server 回傳JSON含error欄位即視為失敗
						// ************************************************************
						JSONObject responsejsonAns = new JSONObject(response.toString());

						if(responsejsonAns.has("error"))
						{
							errmsg[0] = (responsejsonAns.has("description")) ? responsejsonAns.getString("description") : "取得折價券資訊失敗";

							// ************************************************************
							//						call back
							// ************************************************************
							callback.onFailure(errmsg[0]);
						}
						else
						{
							callback.onSuccess(response);
						}

					}
					catch(JSONException jsonException)
					{
						Log.e(TAG, (jsonException.getMessage() != null) ? jsonException.getMessage() : "取得折價券資訊格式有誤");
						// ************************************************************
						//						call back
						// ************************************************************
						callback.onFailure(jsonException.getMessage());
					}
					// Runs after every reply, whether parsed or not, cancelling whatever else is
					// still queued under the same tag.
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_TICKET_REQ);

				}
			});
		}
		catch(Exception e)
		{
			Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
		}
	}

	/**
	 * Asks the server to activate one coupon. The body carries eid, typeid, ladingno, the validity
	 * time formatted as yyyy-MM-dd HH:mm:ss (or an empty string when usevaltime is null) and
	 * request activate, and is always posted to TICKET_URL without checking DEBUGMODE.
	 */
	public void activateTicket(String eid, String typeid, String ladingno, Date usevaltime, final TicketVolleyCallback callback)
	{
		JSONObject jsonobj;
		final String[] errmsg = new String[1];
		try
		{
			jsonobj = new JSONObject();

			// The numeric pattern gives a 19-character string, formatted in the device's default
			// time zone.
			SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

			jsonobj.put("eid", eid);
			jsonobj.put("typeid", typeid);
			if(usevaltime == null)
			{
				jsonobj.put("usevalidtime","");
			}
			else
			{
				jsonobj.put("usevalidtime", dateformatter.format(usevaltime));
			}

			jsonobj.put("ladingno", ladingno);
			jsonobj.put("request", "activate");

			// ******************************************
			// 將被eid的JSON資料轉成字串
			// ******************************************
			// 傳至Server
			// 包含URL, json字串 => VolleyJSONService.java
			VolleyJSONService.postRequest(TICKET_URL, jsonobj.toString(), new VolleyResponseListener()
			{
				@Override
				public void onError(String message)
				{
					Log.e(TAG, "ERROR RESPONSE: " + message);

					if (message.contains("NoConnectionError"))
					{
						errmsg[0] = "請啟用網路連線以使用折價券";
					}
					else
					{
						errmsg[0] = "錯誤:" + message;
					}

					callback.onFailure(errmsg[0]);
				}

				@Override
				public void onResponse(Object response)
				{
					try
					{
						JSONObject responsejsonAns = new JSONObject(response.toString());

						if (responsejsonAns.has("error"))
						{
							// Unlike the fetch methods, the error field is expected on success:
							// only the value 200 counts as success, and the raw response is passed
							// on.
							if (responsejsonAns.getString("error").equalsIgnoreCase("200"))
							{
								callback.onSuccess(response);
							}
							else
							{
								errmsg[0] = (responsejsonAns.has("description")) ? responsejsonAns.getString("description") : "啟用折價券資訊失敗";
								// Server-reported failures go to onError, keeping onFailure for
								// transport problems.
								callback.onError(errmsg[0]);
							}
						}
						else
						{
							// A reply with no error field is an error here, because success is
							// signalled by error 200.
							errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
							callback.onError(errmsg[0]);
						}
					}
					catch (JSONException jsonException)
					{
						Log.e(TAG, (jsonException.getMessage() != null) ? jsonException.getMessage() : "取得啟用折價券資訊格式有誤");
						callback.onError(jsonException.getMessage());
					}

				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
		}

	}

	/**
	 * Changes a coupon's status on the server. Besides the device uuid it sends status, eid,
	 * typeid, shop, mberno and usevalidtime exactly as given, usevalidtime already being a string,
	 * with request changestatus, again always to TICKET_URL.
	 */
	public void setTicketStatus(String eid, String typeid, String shop, String mberno, String status, String usevalidtime,
								final TicketVolleyCallback callback)
	{
		JSONObject jsonobj;
		final String[] errmsg = new String[1];
		try
		{
			SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

			jsonobj = new JSONObject();

			// ******************************************
			// 將uuid, mberno 等參數放入JSONobject
			// ******************************************

			jsonobj.put("uuid",new DeviceUuidFactory(context).getDeviceUuid().toString().replace("-",""));
			jsonobj.put("status", status);
			jsonobj.put("eid", eid);
			jsonobj.put("typeid", typeid);
			jsonobj.put("shop", shop);
			jsonobj.put("mberno", mberno);
			jsonobj.put("usevalidtime", usevalidtime);

			jsonobj.put("request", "changestatus");

			// 傳至Server
			// 包含URL, json字串 => VolleyJSONService.java
			VolleyJSONService.postRequest(TICKET_URL, jsonobj.toString(), new VolleyResponseListener()
			{
				@Override
				public void onError(String message)
				{
					Log.e(TAG, "ERROR RESPONSE: " + message);

					if (message.contains("NoConnectionError"))
					{
						errmsg[0] = "請啟用網路連線以更新折價券資訊";
					}
					else
					{
						errmsg[0] = "錯誤:" + message;
					}

					// Transport errors go to onFailure; server errors and unparseable replies
					// below go to onError.
					callback.onFailure(errmsg[0]);
				}

				@Override
				public void onResponse(Object response)
				{
					try
					{
						JSONObject responsejsonAns = new JSONObject(response.toString());

						// Here, as in the fetch methods, any error field means failure, so a reply
						// carrying error 200 is reported through onError, unlike in
						// activateTicket.
						if (responsejsonAns.has("error"))
						{
							errmsg[0] = (responsejsonAns.has("description")) ? responsejsonAns.getString("description") : "更新折價券資訊失敗";
							callback.onError(errmsg[0]);
						}
						else
						{
							callback.onSuccess(response);
						}
					}
					catch (JSONException jsonException)
					{
						Log.e(TAG, (jsonException.getMessage() != null) ? jsonException.getMessage() : "更新折價券資訊格式有誤");
						callback.onError(jsonException.getMessage());
					}

				}
			});
		}
		catch (Exception e)
		{
			// Setup exceptions are logged only; neither callback method is called.
			Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
		}

	}


	// *******************************************************
	//		JSONgetTickets():将JSON对象转换成所有Ececoupon对象
	//     參數型態:
	//			JSONtxt: 為JSONObject的String實體
	//     回傳:
	// 			List<Ececoupon>: 所有Ececoupon 的 list
	// *******************************************************
	public List<Ececoupon> JSONgetTickets(String JSONtxt)
	{
		try
		{
			// The whole list is built inside one try that catches Exception, so a JSONException
			// from a missing field or a ParseException from a bad date returns null for all rows.
			JSONObject jsonObject = new JSONObject(JSONtxt);

			List<Ececoupon> ececoupons = new ArrayList<>();
			// One formatter with pattern yyyy-MM-dd HH:mm:ss parses every date field of both the
			// coupon and its type.
			DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);


			JSONArray sitemsArray = jsonObject.getJSONArray("rows");
			// An empty rows array returns null, the same value as a parse failure, so callers
			// cannot tell the two apart from the result.
			if(sitemsArray.length() == 0)
			{
				// 沒有任何ITEM
				Log.e(TAG, "XXX NULL XXX");
				return null;
			}

			// ***************************************************
			//		遍歷items object，取出所有items放入ececoupons
			// ***************************************************

			for (int i = 0; i < sitemsArray.length(); i++)
			{
				// Each row is stringified and reparsed into its own JSONObject.
				JSONObject jo = new JSONObject(sitemsArray.getString(i));
				Ececoupon eticket = new Ececoupon();
				Ececoupontype type = new Ececoupontype();
				eticket.setEid(jo.getString("eid"));
				eticket.setTypeid(jo.getString("typeid"));
				eticket.setOwnerid(jo.getString("ownerid"));
				eticket.setStatus(jo.getString("status"));
				jo.getString("usetime");
				// Date fields sent as empty strings become null instead of being parsed; usetime
				// and enabletime must still be present.
				eticket.setUsetime((jo.getString("usetime").isEmpty())?null:iso8601Format.parse(jo.getString("usetime")));
				jo.getString("enabletime");
				eticket.setEnabletime((jo.getString("enabletime").isEmpty())?null:iso8601Format.parse(jo.getString("enabletime")));

				// 有 validtime 欄位時取得有效期間資料
				if(jo.has("validtime"))
				{
					jo.getString("validtime");
					// Both an absent and an empty validtime leave the coupon with a null date.
					eticket.setValidtime((jo.getString("validtime").isEmpty())?null:iso8601Format.parse(jo.getString("validtime")));
				}
				else
				{
					eticket.setValidtime(null);
				}

				// barcode, note, reserve1 and reserve2 are required strings; a missing one throws
				// and voids the whole result.
				eticket.setBarcode(jo.getString("barcode"));
				eticket.setNote(jo.getString("note"));
				eticket.setReserve1(jo.getString("reserve1"));
				eticket.setReserve2(jo.getString("reserve2"));
				// 有 usevalidtime 欄位時取得啟用有效時間資料
				if(jo.has("usevalidtime"))
				{
					jo.getString("usevalidtime");
					// usevalidtime follows the same rule as validtime: absent or empty gives null.
					eticket.setUsevalidtime((jo.getString("usevalidtime").isEmpty())?null:iso8601Format.parse(jo.getString("usevalidtime")));
				}
				else
				{
					eticket.setUsevalidtime(null);
				}

				// The coupon type arrives as a nested object under ececoupontype; it is read as a
				// string and reparsed, and a new Ececoupontype is built for each row even when
				// rows share a typeid.
				JSONObject josub = new JSONObject(jo.getString("ececoupontype"));

				type.setTypeid(josub.getString("typeid"));
				type.setName(josub.getString("name"));
				type.setCtype(josub.getString("ctype"));
				type.setDescription(josub.getString("description"));
				type.setSmimageurl(josub.getString("smimageurl"));
				type.setLgimageurl(josub.getString("lgimageurl"));
				type.setPrdtcode(josub.getString("prdtcode"));
				josub.getString("startdt");
				type.setStartdt((josub.getString("startdt").isEmpty())?null:iso8601Format.parse(josub.getString("startdt")));
				josub.getString("enddt");
				type.setEnddt((josub.getString("enddt").isEmpty())?null:iso8601Format.parse(josub.getString("enddt")));
				// offcredit must be an integer or a string convertible to one, since
				// JSONObject.getInt coerces numeric strings.
				type.setOffcredit(josub.getInt("offcredit"));
				type.setPrdtname(josub.getString("prdtname"));
				type.setBarcode(josub.getString("barcode"));
				type.setNote(josub.getString("note"));
				type.setReserve1(josub.getString("reserve1"));
				type.setReserve2(josub.getString("reserve2"));
				// The type is attached before the coupon is added, so every returned coupon has a
				// non-null type.
				eticket.setEcecoupontype(type);
				ececoupons.add(eticket);
			}

			return ececoupons;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
			return null;
		}

	}

}
