/*
 * Shows the logged-in member's coupons in a list, fetched from the server each time the fragment
 * resumes. onAttach keeps the context that onCreate uses to open the session, member and shop
 * stores. When no member number can be read, onCreate starts LoginActivity and finishes the host;
 * it also refreshes the cached shop table. onResume runs downloadInfo, whose callback stores sync
 * markers in default preferences and then either fills the RecyclerView through genRecycleView or
 * closes the screen when there are no coupons. Teardown dismisses the progress dialog and clears
 * the ecoupon_* preference keys.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.LoginActivity;
import com.eltavo.tintinapp.adapter.TicketAdapter;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.manager.ShopLocManager;
import com.eltavo.tintinapp.manager.TicketManager;
import com.eltavo.tintinapp.model.Ececoupon;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.utility.Utility;
import com.eltavo.tintinapp.view.MyDividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TicketFragment extends BaseFragment {
	private static final String TAG = "TicketFragment";
	private ProgressDialog pDialog;
	//定義物件
	private List<Ececoupon> ececoupons;

	private static final int MSG_GET_MY_TICKET = 0;
	private static final int MSG_GEN_RECYCLE_VIEW = 1;

	/**
	 * Values stored under PREF_IS_LOGIN_SYNC. 1 is the only value that makes downloadInfo pass
	 * needSync as true. 2 is written after a successful download for a logged-in member, and 0 is
	 * restored when no member number is found.
	 */
	private static final int NOT_LOGIN_NOT_SYNC = 0;
	private static final int LOGIN_NEED_SYNC = 1;
	private static final int LOGIN_ALREADY_SYNC = 2;

	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	private static final long PERIOD_DAY = 1000 * 60 * 60 * 24;

	private static final String STATUS_NOT_USED = "N";
	private static final String STATUS_USED = "Y";
	private static final String STATUS_ERROR = "X";
	private static final String STATUS_PROGRESS = "P";
	private static final String STATUS_EXPIRED = "E";

	private final String title = "";
	private RecyclerView ticket_recycleView;

	private RecyclerView rv;
	private TicketAdapter adapter;
	private final ArrayList<TicketAdapter> myArrayList = new ArrayList<TicketAdapter>();

	private SharedPreferences settings;
	private View view;
	private Context ctx;

	private EcmemberDao ecmemberDao;
	private String mymberno;
	private SessionManager session;
	private static final String DATA_NAME = "name";
	private ShopDao shopDao;

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// ctx is already set here because onAttach runs before onCreate. The stores must exist
		// before checkIsLogin and initShopsLoc use them.
		session = new SessionManager(ctx);
		ecmemberDao = new EcmemberDao(ctx);
		shopDao = new ShopDao(ctx);

		settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		mymberno = checkIsLogin();
		// An empty member number means logged out or a failed member lookup. The login screen
		// replaces this one, yet the shop refresh below still starts.
		if (mymberno.isEmpty()) {
			switchToLogin();
		}

		initShopsLoc();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.frg_ticket, container, false);
        initobjView(view);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Returns the stored member's number only when the session reports a login. It stays empty
	 * when logged out or when reading the member throws, so callers test isEmpty rather than null.
	 */
	private String checkIsLogin() {
		String mymberno = "";
		if(session.isLoggedIn()){
			try {
				mymberno = ecmemberDao.getAllEcmember().getMberno();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
			}
		}
		return mymberno;
	}

	private void switchToLogin() {
			Intent intent = new Intent();
			intent.setClass(ctx, LoginActivity.class);
			// Finishing the host afterwards removes the coupon screen, so leaving the login screen
			// does not come back to it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			if(getActivity() != null) {
				getActivity().finish();
			}
	}

	private void initobjView(View view){
		ticket_recycleView=(RecyclerView)view.findViewById(R.id.ticket_recycler_view);
		// ececoupons is replaced by the download result later; here it only guarantees a non-null
		// list.
		ececoupons = new ArrayList<Ececoupon>();
	}
	private void downloadInfo() {
		// onResume calls this on every return to the screen, so any earlier dialog is dismissed
		// before a new one is shown.
		if (pDialog != null) {
			pDialog.dismiss();
		}
		pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);
	    pDialog.setMessage("下載折價券中 請稍後...");
	    pDialog.setIndeterminate(false);
	    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    pDialog.setCancelable(true);
	    pDialog.show();

		final TicketManager ticketManager = new TicketManager(ctx);
		final Context context = ctx;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// 0:no login ,no sync; 1: login need sync(after
		// login); 2:login already sync
		int loginstatus = pref.getInt("PREF_IS_LOGIN_SYNC", NOT_LOGIN_NOT_SYNC);

		// A stored status of 1 or 2 with no member number means the member logged out, so the
		// stored value is reset to 0. The local loginstatus keeps the value read above for the
		// rest of this call.
		if((mymberno.isEmpty() && loginstatus != NOT_LOGIN_NOT_SYNC)){// logout (switch from login --> logout)
			pref.edit().putInt("PREF_IS_LOGIN_SYNC", NOT_LOGIN_NOT_SYNC).apply();
		}

			// lastsync is 0 until a response has carried lastdt; it is passed as-is to
			// getMyEcouponByWeb.
			final long lastsync = pref.getLong("PREF_LAST_SYNC_TICKET",
					0);
			final boolean needSync = loginstatus == LOGIN_NEED_SYNC;



			ticketManager.getMyEcouponByWeb(mymberno, lastsync,needSync,new VolleyCallback() {
				@Override
				public void onSuccess(Object result) {

					if (pDialog != null) {
						pDialog.dismiss();
					}
					try {
						JSONObject json = new JSONObject(result.toString());

						// The server's lastdt becomes the next request's lastsync. A response
						// without it keeps the old marker.
						if(json.has("lastdt")) {
							long lastdt = json.getLong("lastdt");
							pref.edit().putLong("PREF_LAST_SYNC_TICKET", lastdt).apply();

						}
						// Marks the member as synced, so later downloads pass needSync as false.
						// Example: status 1 gives a request with needSync true, and after success
						// the status becomes 2.
						if(!mymberno.isEmpty() && loginstatus != LOGIN_ALREADY_SYNC) {//login
							pref.edit().putInt("PREF_IS_LOGIN_SYNC", LOGIN_ALREADY_SYNC).apply();
						}

						ececoupons = ticketManager.JSONgetTickets(result.toString());
						// A null result and an empty list are handled alike: a toast says there
						// are no coupons and the host activity is closed.
						if (ececoupons == null) {
							Toast.makeText(context,
									"目前沒有折價券", Toast.LENGTH_LONG).show();
							if(getActivity() != null) {
								getActivity().finish();
							}
						} else if (ececoupons.size() == 0) {
							Toast.makeText(context,
									"目前沒有折價券", Toast.LENGTH_LONG).show();
							if(getActivity() != null) {
								getActivity().finish();
							}
						} else {
							genRecycleView();
						}

					} catch (Exception e) {
						// Parse errors are only logged. The dialog was already dismissed, so the
						// screen stays empty with no message.
						Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");

					}

				}

				@Override
				public void onFailure(String errmsg) {
					if (pDialog != null) {
						pDialog.dismiss();
					}

					Toast.makeText(context, errmsg,
							Toast.LENGTH_LONG).show();

				}

				@Override
				public void on404Failure(String errmsg) {
					// A 404 is reported like any other failure: the dialog is dismissed and errmsg
					// is shown as a toast.
					onFailure(errmsg);


				}

			});
	}


	/**
	 * Replaces the whole local shop table with the server list. It then stores the end of today as
	 * PREF_LAST_SYNC_SHOP, so initShopsLoc skips the download for the rest of the day.
	 */
	public void setShopsLocByWeb() {
		final ShopLocManager shopLocManager = new ShopLocManager();

		shopLocManager.getAllShopInfoByWeb(new VolleyCallback() {

			@Override
			public void onSuccess(Object result) {
				List<ShopLocForm> shops = shopLocManager.JSONgetShops(result.toString());
				// A null or empty list leaves the existing rows and the sync time untouched, so
				// the next initShopsLoc tries again.
				if(shops != null && !shops.isEmpty()) {
					shopDao.deleteAll();
					for (ShopLocForm shopLocForm : shops) {
						shopDao.save(shopLocForm);
					}

					long currentLastSync = Utility.getEndOfDay(new Date()).getTime();
					settings.edit().putLong("PREF_LAST_SYNC_SHOP", currentLastSync).apply();
				}

			}

			@Override
			public void on404Failure(String errmsg) {
				onFailure(errmsg);
			}

			// Failures are ignored; the old shop rows and sync time stay as they were.
			@Override
			public void onFailure(String errmsg) {

			}



		});

	}

	private void initShopsLoc() {
		long lastsync = settings.getLong("PREF_LAST_SYNC_SHOP",
				0);
		Date lastSyncDate = new Date(lastsync);
		Date currentDate = new Date();

		// Example: if the last sync was stored as the end of yesterday, any time today is after
		// it, so shops are fetched. After a sync today the stored value is tonight's end of day,
		// so a fetch happens only when the shop table is null or empty. With no stored value, 0 is
		// the epoch and a fetch always starts.
		if (currentDate.after(lastSyncDate)) {
			setShopsLocByWeb();
		} else if (shopDao.getAllShops() == null || shopDao.getAllShops().isEmpty()) {
			setShopsLocByWeb();
		}
	}

	/**
	 * Called from the download callback and from the handler. Each call rebuilds the adapter from
	 * ececoupons and appends it to myArrayList.
	 */
	public void genRecycleView(){
		rv=(RecyclerView)view.findViewById(R.id.ticket_recycler_view);
		rv.setLayoutManager(new LinearLayoutManager(ctx));
		rv.setHasFixedSize(true);
		// The adapter takes an array, so the list is copied into one of the same size.
		Ececoupon[] myDataArr = new Ececoupon[ececoupons.size()];
		ececoupons.toArray(myDataArr);
		adapter = new TicketAdapter(myDataArr, ctx, getActivity());
		myArrayList.add(adapter);
		// This runs after every successful download, so the divider is added only the first time
		// to keep decorations from stacking.
		if (rv.getItemDecorationCount() == 0) {
			rv.addItemDecoration(new MyDividerItemDecoration(ctx,R.drawable.divider));
		}

		rv.setAdapter(adapter);
	}

	/**
	 * Both message codes rebuild the list; MSG_GEN_RECYCLE_VIEW also logs the update.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_GET_MY_TICKET) {
				genRecycleView();
			} else if (msg.what == MSG_GEN_RECYCLE_VIEW) {
				Log.d(TAG, "UPDATE GUI ");
				genRecycleView();
			}

		}
	};
	@Override
	public void onDestroy() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Clears the four ecoupon_* keys from default preferences, so a later instance starts
		// without these values.
		pref.edit().remove("ecoupon_use").apply();
		pref.edit().remove("ecoupon_type").apply();
		pref.edit().remove("ecoupon_time").apply();
		pref.edit().remove("ecoupon_status").apply();

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// The dialog belongs to the host window; dismissing it here keeps it from staying on
		// screen after the view is gone.
		if (pDialog != null) {
			pDialog.dismiss();
		}
		super.onDestroyView();

	}
	@Override
	public void onResume(){
		super.onResume();
		downloadInfo();

	}



	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// ctx is the context used by every store, dialog and toast in this fragment; onDetach sets
		// it back to null.
		ctx = context;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		ctx = null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only below API 23, and only when ctx already holds an Activity, is ctx replaced by the
		// activity passed in.
		if (Build.VERSION.SDK_INT < 23) {
			if (ctx instanceof Activity){
				ctx = (Activity) activity;
			}
		}
	}


}
