/*
 * Shows one coupon passed in the launching Intent's "bundle" extra and collects the shop code it
 * will be used at before moving on to TicketInfoActivity. onCreate checks the extras and ends the
 * activity if they are missing, then initViewObj fills the ticket views and wires the confirm
 * button to showGrpno. That dialog enables OK only after ShopLocManager confirms the typed code.
 * Its OK handler writes the code, and for ctype "C" a lading number, into the coupon, looks up the
 * shop name through ShopDao and starts the next screen. The back-arrow bitmap is held in a field
 * and recycled in onDestroy, and disableSnapshot is switched on in onCreate and off again in
 * onDestroy.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.manager.ShopLocManager;
import com.eltavo.tintinapp.model.Ececoupon;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Screen for a single coupon before use; all state lives in fields set up in onCreate and in the
 * views found by initViewObj.
 */
public class TicketBeforeUseActivity extends BaseActivity {

    private static final String TAG = TicketBeforeUseActivity.class.getSimpleName();

    private Activity activity;
    private Context context;

    private SessionManager session;
    private ProgressDialog pDialog;
    private Ecmember ecmember;
    private EcmemberDao ecmemberDao;

    /**
     * Coupon read from the Intent. The OK handler changes its shop and, for ctype "C", reserve2
     * before passing it on in a new Bundle.
     */
    private Ececoupon ececoupon;
    private ShopDao shopDao;

    private ImageView img_ticket;
    private TextView txt_ticket_title;
    private TextView txt_ticket_description;
    private TextView txt_ticket_note;
    private TextView txt_ticket_expire;
    private Button btn_ticket_confirm;

    /**
     * Decoded back-arrow icon owned by this activity; kept so onDestroy can recycle it.
     */
    private Bitmap bitmap = null;

    private int cur_brightness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, " ON CREATE ");
        super.onCreate(savedInstanceState);

        //must put before setContentView
        disableSnapshot(true);

        setContentView(R.layout.activity_ticket_beforeuse);

        try {

            // The activity itself is used for Toasts, dialogs and Glide, and the application
            // context is used for the session and DAO objects.
            this.activity = TicketBeforeUseActivity.this;
            this.context = getApplicationContext();

            this.session = new SessionManager(context);
            this.ecmemberDao = new EcmemberDao(this.context);

            // A missing bundle or coupon ends the activity before any view is bound, so
            // initViewObj never runs with a null coupon.
            Bundle mBundle = getIntent().getBundleExtra("bundle");
            if (mBundle == null) {
                Toast toast = Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG);
                toast.show();
                finish();
                return;
            }
            this.ececoupon = mBundle.getParcelable("ececoupon");
            if (this.ececoupon == null) {
                Toast toast = Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG);
                toast.show();
                finish();
                return;
            }

            // Views are bound before the toolbar is set up. Any exception from either, such as a
            // null coupon type, lands in the catch below, which shows the same toast and finishes.
            this.initViewObj();
            this.initSelfActionBar();

        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to "error" when the exception carries no message.
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast toast = Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG);
            toast.show();
            finish();
        }
    }

    private void switchToLogin() {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Makes the layout's toolbar the action bar and swaps the up indicator for ic_back_arrow,
     * decoded as a square of Utility.getSuitableIconLength pixels; nothing is changed if no action
     * bar results.
     */
    private void initSelfActionBar() throws NullPointerException {
        Toolbar toolbar = (Toolbar) findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show or hide the default home button
            getSupportActionBar().setHomeButtonEnabled(true);
            int reScaleVal = Utility.getSuitableIconLength(this);
            this.bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, reScaleVal, reScaleVal);
            BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), this.bitmap);
            getSupportActionBar().setHomeAsUpIndicator(bmpDraw); //set icon
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void initViewObj() throws NullPointerException {
        img_ticket = findViewById(R.id.img_ticket);
        txt_ticket_title = findViewById(R.id.txt_ticket_title);
        txt_ticket_description = findViewById(R.id.txt_ticket_description);
        txt_ticket_note = findViewById(R.id.txt_ticket_note);
        txt_ticket_expire = findViewById(R.id.txt_ticket_expire);
        btn_ticket_confirm = findViewById(R.id.btn_ticket_confirm);

        // All three texts and the image URL come from the coupon type, which must be non-null
        // here.
        txt_ticket_title.setText(ececoupon.getEcecoupontype().getName());
        txt_ticket_description.setText(ececoupon.getEcecoupontype().getDescription());
        txt_ticket_note.setText(ececoupon.getEcecoupontype().getNote());
        btn_ticket_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGrpno();
            }
        });

        btn_ticket_confirm.setEnabled(true);

        // The small image URL must be non-null. An empty string shows the gift-box icon, and any
        // other value is loaded by Glide with a placeholder and a cross-fade, with its
        // transformations skipped.
        if (!ececoupon.getEcecoupontype().getSmimageurl().isEmpty()) {
            String url = ececoupon.getEcecoupontype().getSmimageurl();
            Glide.with(activity).load(url).dontTransform()
                    .transition(DrawableTransitionOptions.withCrossFade()) //淡化過度
                    .placeholder(R.drawable.loading_placeholder)
                    .into(img_ticket);
        } else {
            img_ticket.setImageResource(R.drawable.ic_giftbox);
        }

        //格式化
        DateFormat sdf1 = new SimpleDateFormat("MM/dd", Locale.TAIWAN);
        DateFormat sdf2 = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.TAIWAN);
        String dateShow = "";
        // Status "P", in any case, shows a red notice with the use-valid time down to seconds. Any
        // other status shows the type's start and end as a grey "MM/dd～MM/dd" range.
        if (ececoupon.getStatus().equalsIgnoreCase("P")) {
            dateShow = "尚未兌換完成，於" + sdf2.format(ececoupon.getUsevalidtime()) + "後失效";
            txt_ticket_expire.setTextColor(getResources().getColor(R.color.md_red_600));
        } else {
            dateShow = sdf1.format(ececoupon.getEcecoupontype().getStartdt()) + "～" + sdf1.format(ececoupon.getEcecoupontype().getEnddt());
            txt_ticket_expire.setTextColor(getResources().getColor(R.color.md_grey_500));
        }

        txt_ticket_expire.setText(dateShow);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops the top fragment if the framework fragment back stack has entries, and
                // otherwise acts as Back. In both cases control then reaches
                // super.onOptionsItemSelected.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getFragmentManager().popBackStack(); //go back a page and remove top fragment list
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, " DO BACK PRESSED ");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, " xxx DESTROY TICKETINFO ACTIVITY ");
        // The recycled check stops a second recycle, and clearing the field keeps a recycled
        // bitmap from being reused.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
            this.bitmap = null;
        }
        if (this.pDialog != null) {
            this.pDialog.dismiss();
        }
        // Undoes the disableSnapshot(true) made in onCreate.
        this.disableSnapshot(false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (this.pDialog != null && this.pDialog.isShowing()) {
            this.pDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the shop-code dialog. The dialog is created before the watcher and buttons are
     * attached because the watcher and the OnShowListener both reach its OK button through
     * dialog.getButton.
     */
    private void showGrpno() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.label_ticket_info_label));
        builder.setMessage(getResources().getString(R.string.label_ticket_info));

        // Set up the input
        final EditText input = new EditText(activity);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        //限制長度
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        // The three-character limit above matches the pattern checked in the watcher, so the field
        // can never hold more than a valid code.
        input.setHint(getResources().getString(R.string.label_ticket_info_grpno_hint));
        // One view holds the shop code and, for ctype "C", the lading number added below.
        final LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(input);
        builder.setView(fields);

        final AlertDialog dialog = builder.create();

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Read from the field rather than s so the callbacks below can compare this exact
                // string with the field's later contents.
                String tmpString = input.getText().toString();
                //api check grpno if exists...

                if (tmpString.matches("^[A-Za-z]\\d{2}$")) {
                    // Every edit that matches the pattern starts a new lookup, and replies may
                    // come back in any order. Each callback therefore drops its reply if the field
                    // has changed since: typing "A12" then "A13" discards the reply for "A12". The
                    // lookup receives the code as typed, so "a12" is sent in lower case.
                    new ShopLocManager().getShop(tmpString, new VolleyCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            // OK is enabled only when the lookup reports success for the code still
                            // in the field. Both failure and 404 leave it disabled.
                            if (!tmpString.equals(input.getText().toString())) {
                                return;
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }

                        @Override
                        public void onFailure(String errorMsg) {
                            if (!tmpString.equals(input.getText().toString())) {
                                return;
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }

                        @Override
                        public void on404Failure(String result) {
                            if (!tmpString.equals(input.getText().toString())) {
                                return;
                            }
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        }
                    });
                } else {
                    // Text not matching one letter and two digits, such as "A1" or "1AB", disables
                    // OK at once without a lookup.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        //宅配用追加編號
        EditText newInput = null;
        // Only coupon types with ctype "C" get a second field of up to 10 characters for the
        // lading number. It sits under the code field in the same layout, and OK is not gated on
        // it.
        if (this.ececoupon.getEcecoupontype().getCtype().equalsIgnoreCase("C")) {
            newInput = new EditText(activity);
            newInput.setHint(getResources().getString(R.string.label_ticket_info_ladingno_hint));
            newInput.setInputType(InputType.TYPE_CLASS_TEXT);
            newInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            fields.addView(newInput);

            newInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        // Set up the buttons
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Effectively final copy, because newInput is reassigned above and the anonymous listener
        // can only capture a final variable.
        EditText finalNewInput = newInput;
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String grpno = input.getText().toString().toUpperCase(); //upper to api check if correct

                //put into objects bundle
                ececoupon.setShop(grpno);
                //for add lading no
                if (ececoupon.getEcecoupontype().getCtype().equalsIgnoreCase("C")) {
                    if (finalNewInput != null) {
                        // The lading number is stored as typed, and may be empty.
                        ececoupon.setReserve2(finalNewInput.getText().toString());
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putParcelable("ececoupon", ececoupon);
                //過度到下一個輸入號碼轉跳條碼
                Intent intent = new Intent();
                intent.putExtra("bundle", bundle);
                // Local lookup of the shop by the uppercased code. When no row is found, an empty
                // shop_name is sent, so TicketInfoActivity always receives the key.
                ShopLocForm foundOne = new ShopDao(activity).getShopsById(grpno);
                if(foundOne != null){
                    intent.putExtra("shop_name", foundOne.getShop_name());
                } else {
                    intent.putExtra("shop_name", "");
                }
                intent.setClass(activity, TicketInfoActivity.class);
                activity.startActivity(intent);
                // Finishing here means Back from TicketInfoActivity does not return to this
                // screen.
                finish();
                dialog.dismiss();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Runs on every show, so OK starts disabled until a lookup for the current text
                // succeeds. The variable named cancel holds the positive button.
                AlertDialog alert = (AlertDialog) dialog;
                Button cancel = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                cancel.setEnabled(false);
            }
        });

        dialog.show();

    }


}
