/*
 * Shows shops, narrowed by a region or city chosen in a spinner, from a local database copy that
 * is downloaded again at most once per calendar day. onStart compares the current time with a
 * saved end-of-day timestamp. Once that time has passed, or when the database is empty,
 * setShopsLocByWeb downloads the shops, rewrites the database and stores the next deadline;
 * otherwise the stored shops are read and shown. Both paths keep the full list in list_shops, and
 * filterShops derives the shown subset from it and from select_shop_city. isRefreshLists becomes
 * true after the first display, and from then on each spinner choice re-filters at once.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.ShopAdapter;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.ShopLocManager;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.utility.Utility;
import com.eltavo.tintinapp.view.MyDividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class ShopFragment extends BaseFragment {

    private static final String TAG = ShopFragment.class.getSimpleName();
    private static final String DATA_NAME = "name";
    /**
     * Value of Message.what that the handler reacts to; it ignores other values.
     */
    private static final int MSG_REFRESH_SHOP_LIST = 0;
    private Context ctx;
    private View view;
    private ProgressDialog pDialog;
    private RecyclerView shop_recycleView;
    /**
     * Full unfiltered list from the last download or database read; every filter starts from it,
     * not from the subset on screen.
     */
    private List<ShopLocForm> list_shops;
    private MaterialSpinner sp_city;
    /**
     * Spinner labels from R.array.shop_city, indexed by spinner position; filterShops treats
     * indices 0 to 5 as special: all shops, then five region groups.
     */
    private String[] shop_citys;
    private TextView txt_err_msg;
    private ImageView img_noresult;
    private SharedPreferences settings;
    private ShopDao shopDao;
    /**
     * Current spinner label; it stays empty until the user picks one, and the empty value is
     * handled like 全部.
     */
    private String select_shop_city = "";
    /**
     * Stays false until a list has been shown once; while false, spinner picks are only stored so
     * that the first display can apply them.
     */
    private boolean isRefreshLists = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * On MSG_REFRESH_SHOP_LIST, a specific city or region goes through the filter, while an empty
     * choice or 全部 shows the full list; either way, later spinner picks then filter at once.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_SHOP_LIST) {
                if (!select_shop_city.isEmpty() && !select_shop_city.equals("全部")) {
                    doFilterShopLists();
                    isRefreshLists = true;
                } else {
                    refreshShopLists();
                    isRefreshLists = true;
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getContext();
        // Preferences hold the sync deadline and the DAO is the local shop store; onStart needs
        // both.
        settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        shopDao = new ShopDao(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_shop, container, false);

        shop_recycleView = (RecyclerView) view.findViewById(R.id.shop_recycler_view);
        shop_recycleView.setScrollbarFadingEnabled(true);

        // Kept apart from the adapter's copy of the same array so that a selected position can be
        // mapped back to its label string.
        shop_citys = getResources().getStringArray(R.array.shop_city);

        sp_city = (MaterialSpinner) view.findViewById(R.id.sp_city);
        Drawable border = ResourcesCompat.getDrawable(getResources(),
            R.drawable.border_spinner, null);

        sp_city.setBackground(border);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            Objects.requireNonNull(ctx), R.array.shop_city, R.layout.spinner_item);
        sp_city.setAdapter(adapter);

        sp_city.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner spinner, int position, long id, Object item) {
                // Before the first display list_shops may not be loaded yet, so the choice is only
                // saved; onStart or the download callback applies it later.
                if (!isRefreshLists) {
                    select_shop_city = shop_citys[position];
                } else {
                    select_shop_city = shop_citys[position];
                    doFilterShopLists();
                }
            }
        });

        txt_err_msg = (TextView) view.findViewById(R.id.txt_err_msg);
        img_noresult = (ImageView) view.findViewById(R.id.img_noresult);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Holds the end of the day of the last successful download, or 0 when none has happened.
        long last_sync_shop = settings.getLong("PREF_LAST_SYNC_SHOP", 0);

        // Example: a download at 10:00 stores 23:59:59.999 of that day, so later starts that day
        // use the database and the first start after midnight downloads again; with the default 0
        // the current time is always later, so the first run downloads.
        if (new Date().after(new Date(last_sync_shop))) {
            setShopsLocByWeb();
        } else {
            List<ShopLocForm> lists = shopDao.getAllShops();
            // An empty table also forces a download, even before the deadline has passed.
            if (lists.isEmpty()) {
                setShopsLocByWeb();
            } else {
                // The full list is kept so that later picks can filter it, then the subset for any
                // city picked before this start is shown.
                updateShopLists(lists);
                List<ShopLocForm> flists = filterShops(select_shop_city, lists);
                filterShopLists(flists);
                isRefreshLists = true;
            }
        }

    }

    /**
     * Downloads all shops behind a progress dialog that cannot be cancelled, replaces the database
     * contents and redraws the list; on failure it shows the error text and an image and hides the
     * list.
     */
    public void setShopsLocByWeb() {
        pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);

        final ShopLocManager shopLocManager = new ShopLocManager();
        final Activity activity = getActivity();

        pDialog.setMessage("下載分店資訊中, 請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        shopLocManager.getAllShopInfoByWeb(new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // A null parse result is handled below as a load failure, not as an empty list.
                List<ShopLocForm> lists = shopLocManager.JSONgetShops(result.toString());
                if (lists != null) {
                    list_shops = lists;
                    // Deleting before saving means shops that are no longer in the download do not
                    // stay in the local table.
                    shopDao.deleteAll();
                    for (ShopLocForm s : lists) {
                        shopDao.save(s);
                    }

                    // Stores the end of today as the deadline that onStart checks, so no further
                    // download happens until the day is over.
                    long end_of_day = Utility.getEndOfDay(new Date()).getTime();
                    settings.edit().putLong("PREF_LAST_SYNC_SHOP", end_of_day).apply();

                    if (!select_shop_city.isEmpty() && !select_shop_city.equals("全部")) {
                        // ctx is cleared in onDetach, so the list is redrawn only while the
                        // fragment is attached; the flag is set either way.
                        if (ctx != null) {
                            doFilterShopLists();
                        }
                        isRefreshLists = true;
                    } else {
                        if (ctx != null) {
                            refreshShopLists();
                        }
                        isRefreshLists = true;
                    }

                } else {
                    Log.e(TAG, "載入分店資訊失敗, 請檢查網路連線後再試");
                    if (activity != null && ctx != null) {
                        // UI changes run on the main thread through the Activity captured when the
                        // request started.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity, "載入分店資訊失敗, 請檢查網路連線後再試",
                                    Toast.LENGTH_LONG).show();
                                txt_err_msg.setText("載入分店資訊失敗, 請檢查網路連線後再試");
                                img_noresult.setImageDrawable(
                                    ResourcesCompat.getDrawable(getResources(),
                                        R.drawable.oops, null));
                                txt_err_msg.setVisibility(View.VISIBLE);
                                img_noresult.setVisibility(View.VISIBLE);
                                shop_recycleView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(final String error) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                if (activity != null && ctx != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                            txt_err_msg.setText(error);
                            img_noresult.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.oops, null));
                            txt_err_msg.setVisibility(View.VISIBLE);
                            img_noresult.setVisibility(View.VISIBLE);
                            shop_recycleView.setVisibility(View.GONE);
                        }
                    });
                }
            }

            // A 404 gets the same error display as any other failure.
            @Override
            public void on404Failure(final String error) {
                onFailure(error);
            }
        });
    }

    /**
     * update All Shops Lists.
     *
     */
    public void updateShopLists(List<ShopLocForm> shops) {
        // Only replaces the stored full list; nothing is redrawn.
        this.list_shops = shops;
    }

    /**
     * Refresh All Shops Lists Content.
     *
     */
    public void refreshShopLists() {
        // The empty-state views change only while the fragment is attached, but the adapter below
        // is rebuilt in every case.
        if (isAdded() && getActivity() != null) {
            if (list_shops.isEmpty()) {
                Toast.makeText(ctx, "此地區無分店", Toast.LENGTH_LONG).show();
                txt_err_msg.setText("此地區無分店");
                img_noresult.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.no_result, null));
                txt_err_msg.setVisibility(View.VISIBLE);
                img_noresult.setVisibility(View.VISIBLE);
                shop_recycleView.setVisibility(View.GONE);
            } else {
                txt_err_msg.setText("");
                txt_err_msg.setVisibility(View.GONE);
                img_noresult.setVisibility(View.GONE);
                shop_recycleView.setVisibility(View.VISIBLE);
            }
        }
        // ShopAdapter takes an array, so the list is copied into one of exactly its size.
        int shopsSize = list_shops.size();
        ShopLocForm[] shops = new ShopLocForm[shopsSize];
        list_shops.toArray(shops);

        ShopAdapter adapter = new ShopAdapter(shops, ctx);
        shop_recycleView.setLayoutManager(new LinearLayoutManager(ctx));
        shop_recycleView.setHasFixedSize(true);
        // Stops repeated refreshes from stacking a second divider on the same RecyclerView.
        if (shop_recycleView.getItemDecorationCount() == 0) {
            shop_recycleView.addItemDecoration(
                new MyDividerItemDecoration(ctx, R.drawable.divider));
        }
        shop_recycleView.setAdapter(adapter);
    }

    /**
     * Shows an already filtered list: null shows a reload error and returns without touching the
     * adapter, an empty list shows the no-shops message over an empty adapter, and otherwise the
     * list is made visible.
     */
    public void filterShopLists(List<ShopLocForm> shops) {
        if (shops == null) {
            Toast.makeText(ctx, "發生錯誤 請重新載入資訊", Toast.LENGTH_LONG).show();
            txt_err_msg.setText("發生錯誤 請重新載入資訊");
            img_noresult.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                R.drawable.oops, ctx.getTheme()));
            txt_err_msg.setVisibility(View.VISIBLE);
            img_noresult.setVisibility(View.VISIBLE);
            shop_recycleView.setVisibility(View.GONE);
            return;
        } else {
            if (shops.isEmpty()) {
                Toast.makeText(ctx, "此地區無分店", Toast.LENGTH_LONG).show();
                txt_err_msg.setText("此地區無分店");
                img_noresult.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.no_result, ctx.getTheme()));
                txt_err_msg.setVisibility(View.VISIBLE);
                img_noresult.setVisibility(View.VISIBLE);
                shop_recycleView.setVisibility(View.GONE);
            } else {
                txt_err_msg.setText("");
                img_noresult.setImageDrawable(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.oops, null));
                txt_err_msg.setVisibility(View.GONE);
                img_noresult.setVisibility(View.GONE);
                shop_recycleView.setVisibility(View.VISIBLE);
            }

        }

        int shopsSize = shops.size();
        ShopLocForm[] f_shops = new ShopLocForm[shopsSize];
        shops.toArray(f_shops);

        ShopAdapter adapter = new ShopAdapter(f_shops, ctx);
        shop_recycleView.setLayoutManager(new LinearLayoutManager(ctx));
        shop_recycleView.setHasFixedSize(true);
        if (shop_recycleView.getItemDecorationCount() == 0) {
            shop_recycleView.addItemDecoration(
                new MyDividerItemDecoration(ctx, R.drawable.divider));
        }
        shop_recycleView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Dismissed here so that a download still in progress does not leave the dialog showing
        // after the view is torn down.
        if (pDialog != null) {
            pDialog.dismiss();
        }

        super.onDestroyView();
    }

    /**
     * Follows the same rule as the spinner listener, for an AdapterView whose id is sp_city; it
     * ignores other ids.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Object item = parent.getItemAtPosition(pos);
        switch (parent.getId()) {
            case R.id.sp_city:
                if (!isRefreshLists) {
                    select_shop_city = shop_citys[pos];
                } else {
                    select_shop_city = shop_citys[pos];
                    doFilterShopLists();
                }
                break;
        }

    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Always filters the full list_shops, so moving from one region to another is not limited by
     * the previous choice.
     */
    private void doFilterShopLists() {
        List<ShopLocForm> flists = filterShops(select_shop_city, list_shops);
        filterShopLists(flists);
    }

    /**
     * Index 0 returns the input list itself, indices 1 to 5 return shops whose address contains
     * any keyword of that region, and any other label keeps shops whose address contains the label
     * text. A null input gives an empty list.
     */
    private List<ShopLocForm> filterShops(String shopCity, List<ShopLocForm> shops) {
        List<ShopLocForm> filterLists = new ArrayList<>();

        String[] northCityZone = new String[]{"台北", "新北", "基隆", "桃園", "新竹", "苗栗"};
        String[] centralCityZone = new String[]{"台中", "彰化", "南投"};
        String[] southCityZone = new String[]{"雲林", "嘉義", "台南", "高雄", "屏東"};
        String[] eastCityZone = new String[]{"宜蘭", "花蓮", "台東"};
        String[] isLandCity = new String[]{"澎湖", "金門", "馬祖"};

        if (shops == null) {
            return filterLists;
        }

        if (shopCity.equals(shop_citys[0])) {
            return shops;
        }

        if (shopCity.equals(shop_citys[1])) {
            for (String p : northCityZone) {
                for (ShopLocForm s : shops) {
                    // An address that holds two keywords of the same region, such as 台北 and 新北, is
                    // added only once; results are grouped by keyword, then kept in input order.
                    if (s.getShop_addr().contains(p) && !filterLists.contains(s)) {
                        filterLists.add(s);
                    }
                }
            }

            return filterLists;
        }

        if (shopCity.equals(shop_citys[2])) {
            for (String p : centralCityZone) {
                for (ShopLocForm s : shops) {
                    if (s.getShop_addr().contains(p) && !filterLists.contains(s)) {
                        filterLists.add(s);
                    }
                }
            }

            return filterLists;
        }

        if (shopCity.equals(shop_citys[3])) {
            for (String p : southCityZone) {
                for (ShopLocForm s : shops) {
                    if (s.getShop_addr().contains(p) && !filterLists.contains(s)) {
                        filterLists.add(s);
                    }
                }
            }

            return filterLists;
        }

        if (shopCity.equals(shop_citys[4])) {
            for (String p : eastCityZone) {
                for (ShopLocForm s : shops) {
                    if (s.getShop_addr().contains(p) && !filterLists.contains(s)) {
                        filterLists.add(s);
                    }
                }
            }

            return filterLists;
        }

        if (shopCity.equals(shop_citys[5])) {
            for (String p : isLandCity) {
                for (ShopLocForm s : shops) {
                    if (s.getShop_addr().contains(p) && !filterLists.contains(s)) {
                        filterLists.add(s);
                    }
                }
            }

            return filterLists;
        }

        // No duplicate check is needed here because each shop is visited once; an empty label that
        // reaches this loop keeps every shop, since every string contains the empty string.
        for (ShopLocForm s : shops) {
            if (s.getShop_addr().contains(shopCity)) {
                filterLists.add(s);
            }
        }

        return filterLists;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // ctx is set again on each attach because onDetach sets it to null.
        ctx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ctx = null;
    }

    /*
      Deprecated in API 23. Use onAttach(Context) instead.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On versions before M, ctx is replaced by the Activity only when it already holds an
        // Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (this.ctx instanceof Activity) {
                this.ctx = activity;
            }
        }
    }

}
