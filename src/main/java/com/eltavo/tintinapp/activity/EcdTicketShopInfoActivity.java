/*
 * Shows the details of one stored-pickup shop item, fetched by an "itemid" passed in the launching
 * Intent. onCreate starts downloadInfo, which shows a blocking spinner and asks EcdTicketManager
 * for the item's JSON. On success the parsed EcdTicketShopItem is kept in a field and initImgView
 * fills the views initViewObj looked up. The submit button forwards that item to
 * EcdTikcetSubmitNotifyActivity, and a missing member number opens LoginActivity. A separate chain
 * (initShopsLoc, setShopsLocByWeb, updateSpinner) refreshes the branch-shop list from the web or
 * the local ShopDao table and builds a label-to-shop-number map.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.JSONVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.EcdTicketManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.manager.ShopLocManager;
import com.eltavo.tintinapp.model.EcdTicketShopItem;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EcdTicketShopInfoActivity extends BaseActivity {
    private static final String TAG = "EcdTicketShopInfoActivity";

    private SessionManager session;
    /**
     * Always false, so checkIsLogin reads the member number from ecmemberDao whenever the session
     * is logged in.
     */
    private final boolean hasUID = false;
    private final String errmsg = "";
    private ProgressDialog pDialog;
    private SharedPreferences settings;
    private Button btn_submit;
    private ImageView img_ecdticket_shop_icon, img_ecdticket_shop_info_pic;
    private TextView txt_ecdticket_shop_name, txt_ecdticket_shop_price_old, txt_ecdticket_shop_price,
            txt_ecdticket_shop_prdtname, txt_ecdticket_shop_prdtcode, txt_ecdticket_shop_desc,
            txt_ecdticket_shop_sum, txt_ecdticket_shop_memo;
    private Toolbar default_toolbar;
    private List<ShopLocForm> list_shops;
    private Bitmap bitmap;
    private ScrollView scrollview_ecdticket_info;
    private ShopDao shopDao;
    /**
     * Maps a display label such as "(shop_no)shop_name" to its shop number, plus the "選擇分店" prompt
     * mapped to "". It is only added to, never cleared, so repeated updateSpinner calls overwrite
     * equal labels and keep the rest.
     */
    private final Map<String, String> map_shops = new HashMap<>();
    private Context context;
    private EcmemberDao ecmemberDao;
    private String mymberno;
    private Activity activity;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Constant true, so onCreate always obtains the FirebaseAnalytics instance.
     */
    private static final boolean ENABLE_FIREBASE_EVENT = true;

    /**
     * Stays null until the download succeeds and parses, and the submit button does nothing while
     * it is null.
     */
    private EcdTicketShopItem ecdTicketShopItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_ecdticket_shopinfo);

        activity = this;
        // The application context, not the activity, backs the session and DAOs. Toasts and
        // dialogs use the activity field instead.
        context = this.getApplicationContext();
        session = new SessionManager(context);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        shopDao = new ShopDao(context);

        try {
            Intent intent = getIntent();
            // Without the extra the screen closes, and the return skips all other setup. An extra
            // that is present but null or empty starts no download, yet setup continues and the
            // views keep their layout defaults.
            if (intent.hasExtra("itemid")) {
                Bundle bundle = intent.getExtras();
                assert bundle != null;
                String itemid = bundle.getString("itemid");
                if (itemid != null && !itemid.isEmpty()) {
                    // The success callback calls initImgView, which uses the view fields, so
                    // initViewObj must have assigned them by the time the response is delivered.
                    downloadInfo(itemid);
                }
            } else {
                Log.e(TAG, "itemid mush not be null");
                Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            ecmemberDao = new EcmemberDao(context);

            initSelfActionBar();
            initViewObj();

            // Returns "" when the session is not logged in or the member lookup throws.
            mymberno = checkIsLogin();
            if (ENABLE_FIREBASE_EVENT) mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // LoginActivity is started on top, and this activity is not finished, so it stays
            // underneath.
            if (mymberno.isEmpty()) {
                switchToMemberLogin();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void switchToMemberLogin() {
        // Progress dialog
        if (pDialog != null) {
            // The download spinner is not cancelable, so it is dismissed here or it would still
            // cover this screen when the user returns from login.
            pDialog.dismiss();
        }

        // Go to LoginActivity
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    private void initSelfActionBar() throws NullPointerException {
        Toolbar toolbar = findViewById(R.id.default_toolbar);
        // The decoded arrow bitmap is kept in the bitmap field so onDestroy can recycle it.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            int dimension = Utility.getSuitableIconLength(this);
            // Decodes the arrow sampled down to the icon length for this device instead of at full
            // resource size.
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(),
                    R.drawable.ic_back_arrow, dimension, dimension);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated; returning true only lets the empty menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button acts as Back when the fragment back stack is empty, and otherwise pops one
        // fragment. The item is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void downloadInfo(String itemid) {
        // The spinner is not cancelable, so it stays until the callback or onDestroy dismisses it.
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("下載資訊中...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        EcdTicketManager ecdTicketManager = new EcdTicketManager();
        ecdTicketManager.getShopItemInfo(itemid, new JSONVolleyCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (pDialog != null) pDialog.dismiss();
                // The dialog is dismissed first in every case, but the views are not touched once
                // the activity is destroyed.
                if (activity.isDestroyed()) return;

                // A null parse result means the JSON did not yield an item, and the user gets an
                // error toast.
                ecdTicketShopItem = ecdTicketManager.parseJSONToShopItemInfo(obj);
                if (ecdTicketShopItem != null) {
                    initImgView();
                } else {
                    Toast.makeText(activity, "取得寄庫商品詳細資訊錯誤", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(String body) {
                if (pDialog != null) pDialog.dismiss();
                // The response body is shown to the user unchanged. This path has no
                // destroyed-activity check.
                Toast.makeText(activity, body, Toast.LENGTH_LONG).show();
            }

            @Override
            public void on404Failure(String body) {
                // A 404 is handled exactly like any other failure.
                onFailure(body);
            }
        });
    }

    private void initViewObj() throws NullPointerException {
        scrollview_ecdticket_info = findViewById(R.id.scrollview_ecdticket_info);
        img_ecdticket_shop_icon = findViewById(R.id.img_ecdticket_shop_icon);
        txt_ecdticket_shop_name = findViewById(R.id.txt_ecdticket_shop_name);
        txt_ecdticket_shop_price_old = findViewById(R.id.txt_ecdticket_shop_price_old);
        txt_ecdticket_shop_price = findViewById(R.id.txt_ecdticket_shop_price);
        img_ecdticket_shop_info_pic = findViewById(R.id.img_ecdticket_shop_info_pic);
        txt_ecdticket_shop_prdtname = findViewById(R.id.txt_ecdticket_shop_prdtname);
        txt_ecdticket_shop_prdtcode = findViewById(R.id.txt_ecdticket_shop_prdtcode);
        txt_ecdticket_shop_desc = findViewById(R.id.txt_ecdticket_shop_desc);
        txt_ecdticket_shop_sum = findViewById(R.id.txt_ecdticket_shop_sum);
        txt_ecdticket_shop_memo = findViewById(R.id.txt_ecdticket_shop_memo);

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item goes into a Bundle under "ecdTicketShopItem", and that Bundle goes into
                // the Intent under "bundle". The receiving screen has to unpack both levels.
                if (ecdTicketShopItem != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("ecdTicketShopItem", ecdTicketShopItem);

                    Intent intent = new Intent();
                    intent.setClass(activity, EcdTikcetSubmitNotifyActivity.class);
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                }
            }
        });

        default_toolbar = findViewById(R.id.default_toolbar);


        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        default_toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so it runs for only one layout
                // pass.
                default_toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Binds the downloaded item to the views. It is called only after ecdTicketShopItem is known
     * to be non-null.
     */
    private void initImgView() {
        // Icon
        Glide.with(activity)
                .load(ecdTicketShopItem.getBigicon())
                .signature(new ObjectKey(
                        new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())
                ))
                .placeholder(R.drawable.loading_placeholder)
                .dontTransform()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(img_ecdticket_shop_icon);

        // Picture
        if (!ecdTicketShopItem.getRecommend().isEmpty()) {
            // Loaded as an original-size bitmap into a custom target so the view can be resized to
            // the picture's proportions, not just given a drawable.
            Glide.with(activity)
                    .asBitmap()
                    .load(ecdTicketShopItem.getRecommend())
                    .signature(new ObjectKey(
                            new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())
                    ))
                    .placeholder(R.drawable.loading_placeholder)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, Transition<? super Bitmap> transition) {
                            img_ecdticket_shop_info_pic.setImageBitmap(bitmap);
                            img_ecdticket_shop_info_pic.setScaleType(ImageView.ScaleType.FIT_XY);
                            // The scale factor is the view's current width over the bitmap's
                            // width. For a 1080-wide view and a 540x300 bitmap the ratio is 2.0,
                            // so the view becomes 1080x600 and keeps the picture's aspect ratio. A
                            // view with width 0 yields a ratio of 0 and a 0x0 size.
                            double ratio = (Double.valueOf(img_ecdticket_shop_info_pic.getWidth()) / Double.valueOf(bitmap.getWidth()));
                            Long width = Math.round(bitmap.getWidth() * ratio);
                            Long height = Math.round(bitmap.getHeight() * ratio);
                            img_ecdticket_shop_info_pic.getLayoutParams().width = width.intValue();
                            img_ecdticket_shop_info_pic.getLayoutParams().height = height.intValue();
                            img_ecdticket_shop_info_pic.setImageBitmap(bitmap);
                            img_ecdticket_shop_info_pic.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        }

        // Title
        String title = ecdTicketShopItem.getItemname();
        txt_ecdticket_shop_name.setText(title);

        // Product Name
        txt_ecdticket_shop_prdtname.setText(ecdTicketShopItem.getItemname());

        // Product Code
        txt_ecdticket_shop_prdtcode.setText(ecdTicketShopItem.getItemid());

        // Prices are shown only when the old price is at least the new one. Otherwise both price
        // views are hidden, and txt_ecdticket_shop_sum still shows the new price.
        if (ecdTicketShopItem.getOldprice() >= ecdTicketShopItem.getNewprice()) {
            long orignalprice = ecdTicketShopItem.getOldprice();
            long newprice = ecdTicketShopItem.getNewprice();

            // Price
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            // The separators are fixed here so the output does not follow the device locale. With
            // the literal "$ " prefix, 12345 formats as "$ 12,345".
            symbols.setGroupingSeparator(',');
            symbols.setDecimalSeparator('.');
            String pattern = "$ #,###";
            DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);

            String origialpricestring = "原價: " + decimalFormat.format(orignalprice);
            txt_ecdticket_shop_price_old.setText(origialpricestring);
            // Paint flags persist on the view, so strike-through is added with OR here and removed
            // with AND NOT in the other branch.
            txt_ecdticket_shop_price_old.setPaintFlags(txt_ecdticket_shop_price_old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            String formatprice = decimalFormat.format(newprice);
            String pricestring = "特價: " + formatprice;
            txt_ecdticket_shop_price.setText(pricestring);

            txt_ecdticket_shop_price_old.setVisibility(View.VISIBLE);
            txt_ecdticket_shop_price.setVisibility(View.VISIBLE);

            // The total shows the same formatted new price, without the "特價" label.
            txt_ecdticket_shop_sum.setText(formatprice);

        } else {
            txt_ecdticket_shop_price_old.setPaintFlags(txt_ecdticket_shop_price_old.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            txt_ecdticket_shop_price_old.setText("");
            txt_ecdticket_shop_price.setText("");
            txt_ecdticket_shop_price_old.setVisibility(View.GONE);
            txt_ecdticket_shop_price.setVisibility(View.GONE);

            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator(',');
            symbols.setDecimalSeparator('.');
            txt_ecdticket_shop_sum.setText(new DecimalFormat("$ #,###", symbols).format(ecdTicketShopItem.getNewprice()));
        }

        // Placeholder text shown when the description is empty.
        String empty = "無";

        // Description
        String summary;
        // Description and memo are server HTML. FROM_HTML_MODE_LEGACY is passed on Android N and
        // later, where the one-argument fromHtml is deprecated.
        if (!ecdTicketShopItem.getDescription().isEmpty()) {
            summary = ecdTicketShopItem.getDescription();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                txt_ecdticket_shop_desc.setText(Html.fromHtml(summary, android.text.Html.FROM_HTML_MODE_LEGACY));
            } else {
                txt_ecdticket_shop_desc.setText(Html.fromHtml(summary));
            }
        } else {
            summary = empty;
            txt_ecdticket_shop_desc.setText(empty);
        }

        if (!ecdTicketShopItem.getMemo().isEmpty()) {
            String memo = ecdTicketShopItem.getMemo();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                txt_ecdticket_shop_memo.setText(Html.fromHtml(memo, android.text.Html.FROM_HTML_MODE_LEGACY));
            } else {
                txt_ecdticket_shop_memo.setText(Html.fromHtml(memo));
            }
        } else {
            // An empty memo hides the view, yet its text is still set to the description or the
            // placeholder.
            txt_ecdticket_shop_memo.setVisibility(View.GONE);
            txt_ecdticket_shop_memo.setText(summary);
        }
    }

    /**
     * Returns the stored member's number only when the session says logged in. A lookup exception
     * is logged and treated as not logged in.
     */
    private String checkIsLogin() {
        String mberno = "";
        if (session.isLoggedIn()) {
            try {
                if (!hasUID) {
                    mberno = ecmemberDao.getAllEcmember().getMberno();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                mberno = "";
            }
        }
        return mberno;
    }

    private void initShopsLoc() {
        // Check Last Sync Date
        Boolean isNewData = false;
        Date current = new Date();

        // The stored value is the end-of-day time of the last successful sync. The default 0 is
        // the epoch, so the first call always goes to the web.
        long last_sync_shop = settings.getLong("PREF_LAST_SYNC_SHOP", 0);
        Date last_sync = new Date(last_sync_shop);
        // After a sync, the current time stays before the stored end-of-day until that day ends.
        // Within the same day the DB copy is used; from the next day on the web is queried again.
        if (current.after(last_sync))
            isNewData = true;

        if (isNewData) {
            setShopsLocByWeb();
        } else { // Get DB Data
            list_shops = shopDao.getAllShops();
            // An empty local table still falls back to the web.
            if (list_shops.isEmpty()) { // Get Web Data
                setShopsLocByWeb();
            } else { // Get DB Data
                updateSpinner();
            }
        }
    }

    /**
     * Fetches all branch shops. A non-empty result replaces the whole ShopDao table and stamps the
     * end of today as the sync time.
     */
    public void setShopsLocByWeb() {
        final ShopLocManager shopLocManager = new ShopLocManager();
        shopLocManager.getAllShopInfoByWeb(new VolleyCallback() {
            @Override
            public void onSuccess(Object jsonString) {
                List<ShopLocForm> ary_shops = shopLocManager.JSONgetShops(jsonString.toString());
                if (ary_shops != null) {
                    // An empty list leaves the old table and the sync time untouched, so the next
                    // call fetches again.
                    if (ary_shops.isEmpty()) {
                        Toast.makeText(activity, "無分店資訊", Toast.LENGTH_LONG).show();
                    } else {
                        list_shops = ary_shops;
                        shopDao.deleteAll();
                        for (ShopLocForm shop : list_shops) {
                            shopDao.save(shop);
                        }

                        Date endOfDay = Utility.getEndOfDay(new Date());
                        long date_end = endOfDay.getTime();
                        settings.edit().putLong("PREF_LAST_SYNC_SHOP", date_end).apply();
                    }
                } else {
                    // A null parse result means the body could not be read as a shop list.
                    Toast.makeText(activity, "取得分店資訊格式錯誤, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
                }

                // updateSpinner runs after success, empty result, parse error and network failure
                // alike, using whatever list_shops held before.
                updateSpinner();
            }

            @Override
            public void onFailure(String body) {
                updateSpinner();
            }

            @Override
            public void on404Failure(String result) {
                onFailure(result);
            }
        });
    }

    /**
     * Builds the labels "(shop_no)shop_name". For example, shop number "A01" named "X" gives the
     * label "(A01)X", mapped to "A01" in map_shops. The first label is the "選擇寄庫取貨分店" prompt, so
     * the array is sized to the shop count plus one.
     */
    private void updateSpinner() {
        List<String> cName = new ArrayList<>();

        map_shops.put("選擇分店", "");
        if (list_shops != null && !list_shops.isEmpty()) {
            cName.add("選擇寄庫取貨分店");

            for (ShopLocForm ary_shop : list_shops) {
                String string_shop_name = "(" + ary_shop.getShop_no() + ")" + ary_shop.getShop_name();
                cName.add(string_shop_name);
                map_shops.put(string_shop_name, ary_shop.getShop_no());
            }

            String[] categoryName = cName.toArray(new String[list_shops.size() + 1]);
        } else {
            // With no shop list only a debug log is written; map_shops keeps its earlier entries
            // and the prompt.
            Log.d(TAG, "NULL SHOP ");
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the sampled back-arrow bitmap decoded in initSelfActionBar.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // Dismissing a dialog that is still showing stops it from outliving the activity's window.
        if (pDialog != null) pDialog.dismiss();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
