/*
 * Shows one ticket item passed in by the launching intent and lets the member go on to pay for it.
 * onCreate reads the item from the "bundle" extra and sets up the toolbar. It then finds the
 * views, wires the submit button and fills the views from the item. Any exception on this path
 * shows a toast and closes the screen. The submit button opens EcdTicketBarcodeActivity with type
 * "pay" and the item id. A member number is looked up through the session and the member DAO; when
 * none is found, the login screen opens on top of this one.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.EcdTicketShopItem;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EcdTikcetSubmitNotifyActivity extends BaseActivity {

    private static final String TAG = EcdTikcetSubmitNotifyActivity.class.getSimpleName();

    private Activity activity;
    private Context context;
    private SessionManager session;

    private FirebaseAnalytics mFirebaseAnalytics;
    private static final boolean ENABLE_FIREBASE_EVENT = true;

    private final boolean hasUID = false;
    private final String errmsg = "";
    private SharedPreferences settings;
    private EcmemberDao ecmemberDao;
    private String mymberno;
    private Toolbar default_toolbar;
    /**
     * Back-arrow image decoded in initSelfActionBar and kept so onDestroy can recycle it.
     */
    private Bitmap bitmap;
    private ProgressDialog pDialog;

    private Button btn_submit;

    private TextView txt_ecdticket_shop_prdtname;
    private TextView txt_ecdticket_shop_amount;
    private TextView txt_ecdticket_shop_sum;
    private ImageView img_ecdticket_shop_icon;

    /**
     * Set from the intent in onCreate. initImgView fills the views from it, and the submit button
     * reads its id when tapped.
     */
    private EcdTicketShopItem ecdTicketShopItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_ecdticket_submit_notify);

        activity = this;
        context = getApplicationContext();
        session = new SessionManager(context);
        settings = PreferenceManager.getDefaultSharedPreferences(this);


        try {
            // The item comes inside a nested Bundle under the key "bundle", not as a direct extra.
            // Without that Bundle the screen closes before any view is set up.
            Bundle extras = getIntent().getBundleExtra("bundle");

            if (extras ==null) {
                Log.e(TAG, "Bundle mush not be null");
                Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // If the key is absent this is null, and its first use in initImgView throws. The
            // catch below turns that into the same toast and finish.
            ecdTicketShopItem = extras.getParcelable("ecdTicketShopItem");
            ecmemberDao = new EcmemberDao(context);

            // initViewObj must run before initImgView, because initImgView writes into the views
            // that initViewObj finds.
            initSelfActionBar();
            initViewObj();
            initImgView();

            // Needs session and ecmemberDao, both created above.
            mymberno = checkIsLogin();
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

            // Login is opened without finishing this activity, so this screen stays underneath and
            // shows again when login closes.
            if (mymberno.isEmpty()) {
                switchToMemberLogin();
            }

        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            e.printStackTrace();

            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like Back when the fragment back stack is empty and otherwise pops one fragment.
        // In both cases the call still goes on to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                int count = getFragmentManager().getBackStackEntryCount();
                if (count == 0) {
                    super.onBackPressed();
                } else {
                    getFragmentManager().popBackStack();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViewObj() throws NullPointerException {
        img_ecdticket_shop_icon = (ImageView) findViewById(R.id.img_ecdticket_shop_icon);
        txt_ecdticket_shop_prdtname = (TextView) findViewById(R.id.txt_ecdticket_shop_prdtname);
        txt_ecdticket_shop_amount = (TextView) findViewById(R.id.txt_ecdticket_shop_amount);
        txt_ecdticket_shop_sum = (TextView) findViewById(R.id.txt_ecdticket_shop_sum);

        btn_submit = (Button) findViewById(R.id.btn_submit);
        // The listener reads ecdTicketShopItem at tap time, so it pays for whatever item onCreate
        // stored.
        btn_submit.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final Intent intent = new Intent();
            intent.setClass(activity, EcdTicketBarcodeActivity.class);
            intent.putExtra("type", "pay");
            intent.putExtra("itemid", ecdTicketShopItem.getItemid());
            startActivity(intent);
        }});
    }

    private void initSelfActionBar() throws NullPointerException {
        default_toolbar = (Toolbar) findViewById(R.id.default_toolbar);
        setSupportActionBar(default_toolbar);

        if (getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // The icon is decoded as a square at the length Utility.getSuitableIconLength gives,
            // then wrapped as a drawable for the Up indicator.
            final int size = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                    R.drawable.ic_back_arrow , size , size);

            Drawable drawable = new BitmapDrawable(this.getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    private void initImgView() {

        // The cache signature is the current time to the hour, so the cached image is reused
        // within one hour and fetched again from the next. A load at 14:05 and one at 14:55 share
        // a key; one at 15:00 does not.
        Glide.with(activity).load(ecdTicketShopItem.getBigicon())
                .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                .placeholder(R.drawable.loading_placeholder)
                .dontTransform()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(img_ecdticket_shop_icon);

        // When the item has a recommend image, it is loaded into the same ImageView as the big
        // icon and replaces it once ready.
        if (!ecdTicketShopItem.getRecommend().isEmpty()) {
            Glide.with(activity).asBitmap().load(ecdTicketShopItem.getRecommend())
                    .signature(new ObjectKey(new SimpleDateFormat("yyyyMMddHH", Locale.TAIWAN).format(new Date())))
                    .placeholder(R.drawable.loading_placeholder)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(new CustomTarget<Bitmap>(
                            Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // A bitmap from the memory cache comes during onCreate, before the
                            // view is laid out, so the view's own queue runs this after layout.
                            img_ecdticket_shop_icon.post(new Runnable() {
                                @Override
                                public void run() {
                                    img_ecdticket_shop_icon.setImageBitmap(resource);
                                    img_ecdticket_shop_icon.setScaleType(ImageView.ScaleType.FIT_XY);

                                    // Scales the bitmap to the view's laid-out width and keeps its
                                    // aspect ratio. A 1080 px wide view and a 540x300 bitmap give dwr
                                    // 2.0, so 1080x600.
                                    double dwr = (double) img_ecdticket_shop_icon.getWidth() / (double) resource.getWidth();
                                    Long targetHeightProportion = Math.round(resource.getHeight() * dwr);
                                    Long targetWidthProportion = Math.round(resource.getWidth() * dwr);

                                    // Sets the view's layout size to the scaled bitmap size. With
                                    // FIT_XY the bitmap then fills the view with its aspect ratio
                                    // kept.
                                    img_ecdticket_shop_icon.getLayoutParams().width = targetWidthProportion.intValue();
                                    img_ecdticket_shop_icon.getLayoutParams().height = targetHeightProportion.intValue();

                                    img_ecdticket_shop_icon.setImageBitmap(resource);
                                    img_ecdticket_shop_icon.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                            });
                        }

                        // Nothing is cleared here, so the view keeps the last bitmap it was given.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }

        txt_ecdticket_shop_prdtname.setText(ecdTicketShopItem.getItemname());

        // The amount is shown as a plain integer with no grouping separator.
        String amountStr = Integer.toString(ecdTicketShopItem.getAmount());
        txt_ecdticket_shop_amount.setText(amountStr);

        // Fixed symbols keep the output the same on every device locale, so a price of 12345
        // prints as "$ 12,345".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator(',');
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat myFormatter = new DecimalFormat("$ #,###", otherSymbols);
        String sumStr = myFormatter.format(ecdTicketShopItem.getNewprice());
        txt_ecdticket_shop_sum.setText(sumStr);
    }

    /**
     * Dismisses any progress dialog first so it is not left over the login screen. This activity
     * itself stays open.
     */
    private void switchToMemberLogin() {
        // hide dialog
        if (pDialog != null) pDialog.dismiss();

        final Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the stored member number. It returns "" when the session is not logged in or when
     * the DAO lookup throws; the error is only logged.
     */
    private String checkIsLogin() {
        String memberno="";

        if (session.isLoggedIn()) {
            try {
                memberno = ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            }
        }
        return memberno;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onDestroy() {
        // The bitmap is recycled only once and then set to null, so a second pass skips it.
        if (bitmap!=null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        if (pDialog != null) pDialog.dismiss();;

        super.onDestroy();
    }

}
