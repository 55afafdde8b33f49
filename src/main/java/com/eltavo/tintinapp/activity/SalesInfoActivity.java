/*
 * Shows the details of one sale item passed in the launching intent's "bundle" extra. onCreate
 * reads the SalesItem and starts a web fetch of its detail record behind a blocking progress
 * dialog, then binds the views. When the fetch succeeds, initImgView fills the banner,
 * recommendation picture, name, prices, description and memo from both salesItem and the parsed
 * salesItemInfo. onDestroy releases the back-arrow bitmap, the item's bitmap and the dialog. The
 * submit path checks the session and the stored member, and sends the user to LoginActivity with a
 * post body aimed back at this product.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SalesManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.SalesItem;
import com.eltavo.tintinapp.model.SalesItemInfo;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SalesInfoActivity extends BaseActivity {
    private static final boolean ENABLE_FIREBASE_EVENT = true;
    private static final String TAG = SalesInfoActivity.class.getSimpleName();

    private static final String LOGIN_URL = "https://www.shop.example/app/ECmemberLoginAction.do";
    /**
     * Passed to LoginActivity as its "webUrl" extra in switchToLogin.
     */
    private static final String UUID_URL = "https://www.shop.example/app/UuidAction.do";
    /**
     * Prefix joined with salesItemInfo.getRecommend() to build the recommendation picture address.
     */
    private static final String PICMEMOURL = "https://www.shop.example/Picture/";
    private static final int MSG_SHOW_INFO_DIALOG = 0;
    private static final int MSG_SHOW_INFOERR_DIALOG = 1;

    private ImageView img_sales_big, img_sales_info_pic;
    private TextView txt_sales_name, txt_sales_price_old, txt_sales_price,
            txt_sales_desc, txt_sales_memo, txt_sales_prdtcode;
    private LinearLayout llayout_sales_shipping;
    private Toolbar default_toolbar;
    /**
     * The activity is used for the dialog, Glide and most toasts. The application context is used
     * for the session, the DAO and the login intent.
     */
    private Activity activity;
    private Context context;
    // Session Manager Class
    private SessionManager session;
    private EcmemberDao ecmemberDao;
    private ProgressDialog pDialog;
    private final String errmsg = "";
    private boolean hasUID = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Back-arrow icon decoded in initSelfActionBar. It is held here so onDestroy can recycle it.
     */
    private Bitmap bitmap;
    private SalesItem salesItem;
    /**
     * Detail record parsed from the web reply. It stays null until onSuccess parses it, and
     * initImgView dereferences it.
     */
    private SalesItemInfo salesItemInfo;

    /**
     * The no-argument Handler binds to the thread that builds the activity. Only
     * MSG_SHOW_INFO_DIALOG is acted on, by rebuilding the item views; other codes are ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_INFO_DIALOG) {
                initImgView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.disableSnapshot(false);
        setContentView(R.layout.activity_sales_info);

        activity = SalesInfoActivity.this;
        context = getApplicationContext();
        // Session manager
        session = new SessionManager(context);

        try {
            // A missing bundle closes the screen at once with a toast, before any view or network
            // setup.
            Bundle extras = getIntent().getBundleExtra("bundle");
            if (extras == null) {
                Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            salesItem = extras.getParcelable("SalesItem");

            if (salesItem != null) {
                // The download starts before the views are bound. initImgView is reached from the
                // success callback and uses those views, so the callback must arrive after
                // onCreate returns. A null item skips the download, leaving the bound views
                // unfilled.
                downloadInfo(salesItem.getPrdtcode());
            }

            this.ecmemberDao = new EcmemberDao(this.context);
            initSelfActionBar();
            this.initObjView();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void initObjView() throws NullPointerException {
        img_sales_big = (ImageView) findViewById(R.id.img_sales_big);
        img_sales_info_pic = (ImageView) findViewById(R.id.img_sales_info_pic);
        txt_sales_name = (TextView) findViewById(R.id.txt_sales_name);
        txt_sales_price_old = (TextView) findViewById(R.id.txt_sales_price_old);
        txt_sales_price = (TextView) findViewById(R.id.txt_sales_price);
        txt_sales_desc = (TextView) findViewById(R.id.txt_sales_desc);
        txt_sales_memo = (TextView) findViewById(R.id.txt_sales_memo);
        txt_sales_prdtcode = (TextView) findViewById(R.id.txt_sales_prdtcode);
        llayout_sales_shipping = (LinearLayout) findViewById(R.id.llayout_sales_shipping);
        default_toolbar = findViewById(R.id.default_toolbar);

        // The shipping block is hidden here and nothing in this class makes it visible again.
        llayout_sales_shipping.setVisibility(View.GONE);

        getWindowManager().getDefaultDisplay().getSize(new Point());
        ViewTreeObserver vto = default_toolbar.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                default_toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void initSelfActionBar() throws NullPointerException {
        setSupportActionBar((Toolbar) findViewById(R.id.default_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            final int decodeIconTargetLength = Utility.getSuitableIconLength(this);
            // The back arrow is downsampled to the square side length chosen by Utility. This
            // keeps the decoded bitmap near the size the toolbar needs instead of the resource's
            // full size.
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, decodeIconTargetLength, decodeIconTargetLength);
            BitmapDrawable bitmapDrawable1 = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(bitmapDrawable1);
        }

    }

    private void downloadInfo(final String prdtcode) {
        final Activity activity = this;
        // The dialog cannot be cancelled by the user. It closes only in the success or failure
        // callbacks, or in onDestroy.
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("下載資訊中...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        final SalesManager salesManager = new SalesManager();
        salesManager.getSalesItemInfoByWeb(prdtcode, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                // The reply can arrive after the user has left. Returning here avoids touching
                // views and dialogs of a finishing or destroyed activity.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (pDialog != null) pDialog.dismiss();
                // 得到商品詳細資料
                salesItemInfo = salesManager.JSONgetSalesItemInfo(result.toString());
                // A reply that parses to null only shows a toast. The screen stays open with its
                // views unfilled.
                if (salesItemInfo != null) {
                    initImgView();
                } else
                    Toast.makeText(activity, "取得特價品詳細資訊錯誤", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(final String msg) {
                // On failure the server message is shown and the screen stays open without item
                // content.
                if (pDialog != null) pDialog.dismiss();
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

            }

            @Override
            public void on404Failure(final String msg) {
                // A 404 is handled exactly like any other failure.
                onFailure(msg);
            }
        });

    }

    private void showErrToast(String Msg) {
        Toast.makeText(activity, Msg, Toast.LENGTH_LONG).show();
        finish();
    }

    private void initImgView() {
        // The cache signature is the current time down to the hour. Within one clock hour the
        // cached banner is reused, and from the next hour a new key forces a fresh download.
        Glide.with(activity).load(salesItem.getBigiconUrl()).signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date()))).placeholder(R.drawable.loading_placeholder).dontTransform().transition(DrawableTransitionOptions.withCrossFade()).into(img_sales_big);

        // An empty recommend value skips the picture load entirely, so the view keeps whatever the
        // layout gives it.
        if (!salesItemInfo.getRecommend().isEmpty()) {
            Glide.with(activity).asBitmap().load(Uri.parse(PICMEMOURL + salesItemInfo.getRecommend()))
                    .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                    .placeholder(R.drawable.loading_placeholder)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            img_sales_info_pic.setImageBitmap(bitmap);
                            img_sales_info_pic.setScaleType(ImageView.ScaleType.FIT_XY);

                            // scale the picture to the view width, keeping its aspect ratio
                            double ratio_design = Double.valueOf(img_sales_info_pic.getWidth()) / bitmap.getWidth();
                            // The view width divided by the bitmap width gives one scale factor
                            // for both sides. For example, a 1080-wide view and a 540x300 bitmap
                            // give 2.0, so the view becomes 1080x600. The bitmap is set again
                            // afterwards with FIT_XY, so it fills the new size.
                            Long width = Math.round(bitmap.getWidth() * ratio_design);
                            Long height = Math.round(bitmap.getHeight() * ratio_design);
                            img_sales_info_pic.getLayoutParams().width = width.intValue();
                            img_sales_info_pic.getLayoutParams().height = height.intValue();
                            img_sales_info_pic.setImageBitmap(bitmap);
                            img_sales_info_pic.setScaleType(ImageView.ScaleType.FIT_XY);


                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }

        String name = salesItem.getName();
        // The name is split onto two lines: the last space becomes a newline, or, failing that, a
        // newline goes before the last "(". For example, "Milk Tea" gives "Milk" and "Tea", and
        // "Tea(L)" gives "Tea" and "(L)". A space or bracket at index 0 or at the very end is left
        // alone.
        int pos_space = name.lastIndexOf(" ");
        int pos_brackets = name.lastIndexOf("(");
        StringBuilder name_sb = new StringBuilder(name);
        try {
            if (pos_space > 0 && pos_space < name.length() - 1)
                name_sb.replace(pos_space, pos_space + 1, "\n");
            else if (pos_brackets > 0 && pos_brackets < name.length() - 1)
                name_sb.insert(pos_brackets, "\n");
            txt_sales_name.setText(name_sb.toString());
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            // On error, whatever name_sb holds at that point is still shown.
            txt_sales_name.setText(name_sb.toString());
        }
        txt_sales_prdtcode.setText(salesItem.getPrdtcode());
        // Both prices appear only when the original price is at least the special price; otherwise
        // both lines are cleared and hidden.
        if (salesItem.getPrice1() >= salesItem.getPrice2()) {
            // Fixed separators keep the output the same in every device locale. With the pattern
            // "$ #,###", 12345 prints as "$ 12,345".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setGroupingSeparator(',');
            symbols.setDecimalSeparator('.');
            String pattern = "$ #,###";
            DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
            String oldPrice = "原價: " + decimalFormat.format(salesItem.getPrice1());
            txt_sales_price_old.setText(oldPrice);
            // The strike-through flag is OR-ed into the existing paint flags so other flags stay
            // intact. The else branch masks it out again.
            txt_sales_price_old.setPaintFlags(txt_sales_price_old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            String spcPrice = "特價: " + decimalFormat.format(salesItem.getPrice2());
            txt_sales_price.setText(spcPrice);
            txt_sales_price_old.setVisibility(View.VISIBLE);
            txt_sales_price.setVisibility(View.VISIBLE);
        } else {
            txt_sales_price_old.setPaintFlags(txt_sales_price_old.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            txt_sales_price_old.setText("");
            txt_sales_price.setText("");
            txt_sales_price_old.setVisibility(View.GONE);
            txt_sales_price.setVisibility(View.GONE);
        }
        // "無" is the fallback text when the description is empty. Non-empty description and memo
        // are rendered as HTML.
        String txt = "無";
        if (!salesItem.getDescription().isEmpty()) {
            txt = salesItem.getDescription();
            // FROM_HTML_MODE_LEGACY exists from API 24 (N). Older devices use the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txt_sales_desc.setText(Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY));
            } else {
                txt_sales_desc.setText(Html.fromHtml(txt));
            }
        } else {
            txt_sales_desc.setText(txt);
        }
        if (!salesItem.getMemo().isEmpty()) {
            txt = salesItem.getMemo();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txt_sales_memo.setText(Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY));
            } else {
                txt_sales_memo.setText(Html.fromHtml(txt));
            }
        } else {
            // An empty memo hides its view. The text set afterwards is whatever txt currently
            // holds, so it is not shown.
            txt_sales_memo.setVisibility(View.GONE);
            txt_sales_memo.setText(txt);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up with an empty framework fragment back stack behaves like Back. Otherwise it
                // pops one entry. There is no break, so control falls through to the superclass,
                // whose result is returned.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getFragmentManager().popBackStack();
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The decoded back arrow and the item's bitmap are recycled and their references cleared,
        // so they are released once the screen ends.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (salesItem != null && salesItem.getBitmap() != null && !salesItem.getBitmap().isRecycled()) {
            salesItem.getBitmap().recycle();
            salesItem.setBitmap(null);
        }
        // The progress dialog is dismissed before super.onDestroy so it is not left attached to a
        // destroyed window.
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Logining in
     **/
    public void switchToLogin() {
        Log.e(TAG, "error: mberinfo should not be null after login ");
        Toast.makeText(context, "請先登入", Toast.LENGTH_LONG).show();
        // 切換至登入頁
        Intent intent = new Intent();
        intent.setClass(context, LoginActivity.class);
        intent.putExtra("goToSalesWeb", true);
        intent.putExtra("webUrl", UUID_URL);
        // The login screen receives a form body holding the session uid and a target product-info
        // address with this item's code. A null item leaves the code empty.
        String body = "uid=" + session.getLoginUid() + "&"
                + "target=" + "https://www.shop.example/app/ECproductInfoAction.do?code="
                + (salesItem != null ? salesItem.getPrdtcode() : "");
        intent.putExtra("postbody", body);
        SalesInfoActivity.this.startActivity(intent);
    }

    public void onSubmitClick(View view) {
        // A non-empty member number means a session with a stored member. In that case the DAO is
        // re-read, and login is forced only if no member record is found now.
        if (!checkisLogin().isEmpty()) {   // if 登入了
            this.ecmemberDao = new EcmemberDao(context);
            if (ecmemberDao.getAllEcmember() == null) {
                switchToLogin();
            }
        } else {
            switchToLogin();
        }
    }

    private void doLogout(String from) {

    }

    private String checkisLogin() {
        if (session.isLoggedIn()) {
            // 已登入
            try {
                // Any exception in the lookup is logged and treated as "not logged in", including
                // a null member record.
                return ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
                return "";
            }
        }
        return "";
    }
}
