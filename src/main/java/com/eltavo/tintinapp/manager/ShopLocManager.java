/*
 * Fetches shop location data from a remote servlet and turns it into ShopLocForm objects. getShop
 * posts a JSON body holding one shop id and hands the response's data object to the callback,
 * while getAllShopInfoByWeb posts an empty body and hands back the raw response, which
 * JSONgetShops can then convert into a list. Both network methods pick the live or test URL from
 * DEBUGMODE, report results only through the VolleyCallback, and cancel requests queued under
 * TAG_STRING_REQ after every reply or transport error. JSONgetShops works synchronously and
 * signals empty or malformed input by returning null.
 */
package com.eltavo.tintinapp.manager;

import android.util.Log;

import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.listener.VolleyResponseListener;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.service.ShopVolleyJSONService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * *************************************
 * ShopLocManager
 * *************************************
 */

public class ShopLocManager
{
	private final static String TAG = "ShopLocManager";

	/**
	 * Tag whose pending requests are cancelled once a reply or error arrives in either network
	 * method.
	 */
	private final String TAG_STRING_REQ = "string_req_shop_json";

	private final List<ShopLocForm> shops = new ArrayList<>();
	private String curshop_name;

	// ***************************************************
	//				Shop SERVLET URL 設定
	// ***************************************************
	private static final String SHOPLOC_TEST_URL = "https://www.shop-server.example/TinTinAppServlet_Test/ecmstore/json/allshops";
	private static final String SHOPLOC_URL = "https://www.shop-server.example/TinTinAppServlet/ecmstore/json/allshops";

	private static final String SHOPINFO_TEST_URL = "https://www.shop-server.example/TinTinAppServlet_Test/ecmstore/json/getshop";
	private static final String SHOPINFO_URL = "https://www.shop-server.example/TinTinAppServlet/ecmstore/json/getshop";

	// ***************************************************
	//				DEBUG MODE 設定
	// ***************************************************
	private static final boolean DEBUGMODE = false;												// true 時改用測試站 URL

	// ***************************************************
	//			指定店家的地圖資訊(param id 輸入):
	//		成功時回傳 data 欄位的 JSONObject
	// ***************************************************
	public void getShop(String id, final VolleyCallback callback)
	{
		// Single-element array so the anonymous listener below can assign the message; a plain
		// local would have to be effectively final.
		final String[] errmsg = new String[1];

		try {

			// SERVLET URL 位址
			String shopurl;
			shopurl = SHOPINFO_URL;
			if (DEBUGMODE)
			{
				shopurl = SHOPINFO_TEST_URL;
				Log.e(TAG, "##### Run TEST mode #####");
			}

			// JSON 參數
			Map<String, String> params = new TreeMap<String, String>(new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});
			params.put("sid", id);

			// ******************************************
			// 將參數轉成JSON字串
			// ******************************************
			JSONObject jsonobj = new JSONObject(params);
			String jsondata = jsonobj.toString();

			// ******************************************
			// 	取得指定店家地圖資訊
			// ******************************************
			ShopVolleyJSONService.postRequest(shopurl, jsondata, new VolleyResponseListener()
			{
				@Override
				public void onError(String message)
				{
					Log.e(TAG, "ERROR RESPONSE: " + message);
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

					// Transport errors whose text contains NoConnectionError get a message asking
					// the user to check connectivity; any other message is prefixed and passed on.
					if(message.contains("NoConnectionError"))
					{
						errmsg[0] = "請檢查網路是否可連線到網際網路後再重試";
					}
					else
					{
						errmsg[0] = "錯誤:" + message;
					}

					// ************************************************************
					//						server fail
					// ************************************************************
					callback.onFailure(errmsg[0]);

				}

				@Override
				public void onResponse(Object response)
				{
					try
					{
						// ************************************************************
						//						依 server 回傳的 error 欄位判斷結果
						// ************************************************************
						JSONObject jsonObject = new JSONObject(response.toString());

						if(jsonObject.has("error"))
						{
							// The error field carries a status code as a string: "200" means
							// success, "404" goes to on404Failure, and every other value is a
							// failure.
							if(jsonObject.getString("error").equalsIgnoreCase("200"))
							{
								if (jsonObject.has("data"))
								{
									// Only the nested data object is passed on, not the whole
									// response.
									callback.onSuccess(jsonObject.getJSONObject("data"));
								}
								else
								{
									errmsg[0] = "錯誤: 無分店資訊";
									callback.onFailure(errmsg[0]);
								}
							}
							else if(jsonObject.getString("error").equalsIgnoreCase("404"))
							{
								callback.on404Failure((jsonObject.has("description")) ? jsonObject.getString("description") : "404錯誤");
							}
							else
							{
								Log.e(TAG, " xxx ERROR: " + jsonObject.toString());
								// "exception" is optional. When it is absent, the description
								// (if any) becomes errmsg.
								if (jsonObject.optString("exception").equalsIgnoreCase("Exception"))
								{
									// A server-side exception is hidden behind a generic
									// contact-the-administrator message; the description is only
									// logged.
									errmsg[0] = "錯誤:請聯絡系統管理員";
									Log.e(TAG, "ERROR: " + jsonObject.getString("description"));
								}
								else
								{
									if (!jsonObject.has("description"))
									{
										errmsg[0] = "錯誤: 缺少回傳錯誤訊息, 請聯絡系統管理員";
									}
									else
									{
										String reserrmsg = jsonObject.getString("description");
										errmsg[0] = "錯誤:" + reserrmsg;
									}
								}

								// ************************************************************
								//						call back Failure
								// ************************************************************
								callback.onFailure(errmsg[0]);
							}
						}
						else
						{
							// A response without an error field is treated as a failure, unlike
							// getAllShopInfoByWeb, where the absence of error means success.
							errmsg[0] = "錯誤: 回傳資料缺少error code欄位";
							callback.onFailure(errmsg[0]);
						}

					}
					catch(JSONException jsonException)
					{
						// Unparseable replies, or a field read that fails inside the branches
						// above, land here and reach the caller through onFailure with the
						// exception message.
						Log.e(TAG, (jsonException.getMessage() != null) ? jsonException.getMessage() : "error");

						// ************************************************************
						//						call back Failure
						// ************************************************************
						callback.onFailure(jsonException.getMessage());
					}
					// Runs after every reply, whether it parsed or not and whether it succeeded or
					// failed.
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

				}
			});

		}
		catch(Exception e)
		{
			// Exceptions thrown while building or sending the request are only logged; the
			// callback is not called for them.
			Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
		}


	}	// END getShop

	// ************************************************************************
	//			取得所有店家的座標和相關資訊(不需要uuid)
	// ************************************************************************
	public void getAllShopInfoByWeb(final VolleyCallback callback)
	{
		final String[] errmsg = new String[1];

		try {
			// **************************************************
			//		SERVLET URL 位址
			// **************************************************
			String shopurl;
			shopurl = SHOPLOC_URL;
			if (DEBUGMODE)
			{
				shopurl = SHOPLOC_TEST_URL;
				Log.e(TAG, "##### Run TEST mode #####");
			}

			// 不需要參數
			String jsondata = "";

			// **************************************************
			//	取得所有店家的JSON型態座標、地址、聯絡電話等資訊
			// **************************************************
			ShopVolleyJSONService.postRequest(shopurl, jsondata, new VolleyResponseListener()
			{
				@Override
				public void onError(String message)
				{
					Log.e(TAG, "ERROR RESPONSE: " + message);
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

					if(message.contains("NoConnectionError"))
					{
						errmsg[0] = "請啟用網路連線以取得分店資訊";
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
						//						server 回傳JSON含error欄位 (server檢查資料錯誤)
						// ************************************************************
						JSONObject jsonObject = new JSONObject(response.toString());

						// Here any error field, whatever its value, means failure; its
						// description, if present, becomes the message.
						if(jsonObject.has("error"))
						{
							errmsg[0] = (jsonObject.has("description")) ? jsonObject.getString("description") : "取得分店資訊失敗";

							// ************************************************************
							//						call back
							// ************************************************************
							callback.onFailure(errmsg[0]);
						}
						else
						{
							// The caller receives the unparsed response; JSONgetShops accepts its
							// string form.
							callback.onSuccess(response);
						}

					}
					catch(JSONException jsonException)
					{
						Log.e(TAG, (jsonException.getMessage() != null) ? jsonException.getMessage() : "取得分店資訊格式有誤");
						// ************************************************************
						//						call back
						// ************************************************************
						callback.onFailure(jsonException.getMessage());
					}
					BaseApplication.getInstance().cancelPendingRequests(TAG_STRING_REQ);

				}
			});

		}
		catch(Exception e)
		{
			Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
		}

	}	// END getAllShopInfoByWeb

	// *******************************************************
	//		JSONgetShops():将JSON对象转换成ShopLocForm对象
	//     參數型態:
	//			JSONtxt: 為JSONObject的String實體
	//     回傳:
	// 			List<ShopLocForm>: 所有分店位置資訊 的 list
	// *******************************************************
	public List<ShopLocForm> JSONgetShops(String JSONtxt)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(JSONtxt);

			List<ShopLocForm> shopLocs = new ArrayList<>();

			// getJSONArray throws when rows is missing or not an array, which the catch below
			// turns into a null result.
			JSONArray sitemsArray = jsonObject.getJSONArray("rows");
			// An empty rows array returns null rather than an empty list, so callers must
			// null-check in both the empty and the malformed case.
			if(sitemsArray.length() == 0)
			{
				// 沒有任何ITEM
				Log.e(TAG, "XXX NULL SHOP XXX");
				return null;
			}

			// ***************************************************
			//		遍歷items object，取出所有items放入shopLocs
			// ***************************************************
			for (int i = 0; i < sitemsArray.length(); i++)
			{
				// Each row is read back as a string and reparsed into its own JSONObject.
				JSONObject jo = new JSONObject(sitemsArray.getString(i));
				int park = 0;							// park = 0 => 無停車場, 1 => 收費停車場, 2 => 免費停車場
				// fpark is checked first, so a row with both fpark and ppark true gets park 2;
				// with fpark false and ppark true it gets 1, and with both false it stays 0.
				if(jo.getBoolean("fpark"))
				{
					// 有免費停車場
					park = 2;
				}
				else if(jo.getBoolean("ppark"))
				{
					// 有收費停車場
					park = 1;
				}

				String parkcharge = "";
				// picurl is optional; when absent, the empty string is stored as parkcharge.
				if(jo.has("picurl"))
				{
					parkcharge = jo.getString("picurl");
				}

				// Every other field is required: a single row missing one, or holding a value of
				// the wrong type, throws and discards the whole list.
				shopLocs.add(new ShopLocForm(jo.getString("id"), jo.getString("name"), jo.getString("lat"),
							jo.getString("lng"), jo.getString("address"), jo.getString("phone"),
							park, jo.getBoolean("hi"),
							jo.getString("timerun"), jo.getString("timeup"),
							jo.getBoolean("metro"), jo.getInt("order"),
							jo.getBoolean("ltc"), parkcharge));
			}
			return shopLocs;
		}
		catch (JSONException jsnoException)
		{
			Log.e(TAG, (jsnoException.getMessage() != null) ? jsnoException.getMessage() : "error");
			return null;
		}

	}	// END JSONgetShops

}
