/*
 * Shows a contact screen with three tappable cards: one asks for confirmation and then opens the
 * phone dialer with a toll-free number, one opens an email chooser prefilled with a subject and a
 * body, and one starts ContactUsMessageActivity, which holds a written question form. onCreate
 * wires the cards to this activity's onClick and sets up a toolbar. The toolbar's back-arrow
 * bitmap is decoded here and recycled in onDestroy. The confirm dialog is kept in a field so that
 * onDestroy can dismiss it.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eltavo.tintinapp.BuildConfig;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.DeviceName;
import com.eltavo.tintinapp.utility.Utility;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag taken from the class's simple name, so it follows any rename of the class.
     */
    private static final String TAG = ContactUsActivity.class.getSimpleName();
    private Activity activity;
    private RelativeLayout cardView_contact_mail;
    private RelativeLayout cardView_contact_message;
    private RelativeLayout cardView_contact_us;
    /**
     * Holds the most recently built call-confirmation dialog; the button colouring in onShow and
     * the cleanup in onDestroy both reach it through this field.
     */
    private AlertDialog dialog;
    /**
     * Back-arrow bitmap decoded for the toolbar; kept so onDestroy can recycle it.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_contact_us);
        activity = this;
        // If a view is missing from the layout, setOnClickListener throws NullPointerException.
        // The exception is caught here, the user sees a load-error toast, and the activity closes
        // instead of crashing.
        try {
            initObjView();
            initSelfActionBar();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * All three cards share this activity as their listener, and onClick tells them apart by view
     * id.
     */
    private void initObjView() throws NullPointerException {
        cardView_contact_us = findViewById(R.id.cardview_contact_us);
        cardView_contact_mail = findViewById(R.id.cardview_contact_mail);
        cardView_contact_message = findViewById(R.id.cardview_contact_message);

        cardView_contact_us.setOnClickListener(this);
        cardView_contact_mail.setOnClickListener(this);
        cardView_contact_message.setOnClickListener(this);
    }

    private void initSelfActionBar() throws NullPointerException {
        setSupportActionBar(findViewById(R.id.default_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The same pixel length is passed as both target width and height, so the arrow is
            // decoded as a square no larger than needed.
            int mHeightPixels = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, mHeightPixels, mHeightPixels);
            Drawable mDrawable = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(mDrawable);
        }
    }

    @Override
    public void onBackPressed() {
        // Pops one framework fragment back-stack entry if there is one; the activity itself only
        // closes when that stack is empty.
        if (getFragmentManager().getBackStackEntryCount() == 0)
            super.onBackPressed();
        else
            getFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow follows the same rule as the system back key.
                if (getFragmentManager().getBackStackEntryCount() == 0)
                    super.onBackPressed();
                else
                    getFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Recycling frees the bitmap's pixel memory early; the isRecycled check avoids recycling
        // it a second time.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        // Dismissing here keeps the dialog window from leaking if the activity is destroyed while
        // the dialog is showing.
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cardview_contact_us) {
            AlertDialog.Builder dialog_Builder = new AlertDialog.Builder(activity);
            dialog_Builder.setTitle("聯絡我們");
            dialog_Builder.setMessage("確定要撥打免費服務電話: 0800-000-000 ?");
            dialog_Builder.setPositiveButton("撥號", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String phone = "0800-000000";
                    // ACTION_DIAL only opens the dialer with the number filled in. The user still
                    // presses call, so no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone));// 設定數據 號碼
                    try {
                        startActivity(intent);// 跳轉
                    } catch (SecurityException e) {
                        Log.w(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    }
                }
            });
            dialog_Builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = dialog_Builder.create();
            // Button colours are applied in onShow because AlertDialog.getButton returns null
            // before the dialog has been shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    ContactUsActivity.this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.tintin_blue_29));
                    ContactUsActivity.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.tintin_blue_29));
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.cardview_contact_mail) {
            // ACTION_SENDTO with a mailto URI limits the targets to apps that handle email.
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.fromParts("mailto", "service@contact.example", null));
            data.putExtra(Intent.EXTRA_SUBJECT, "丁丁藥妝APP問題反應");
            // The body asks the user to describe the problem and appends the app version name, the
            // device model and the Android release, so reports arrive with that context.
            data.putExtra(Intent.EXTRA_TEXT,
                "\n" +
                    "請描述出現問題時的畫面內容,訊息,以及做了哪些操作和輸入的資料, 以便於解決問題\n" +
                    "感謝~~  \n" +
                    " --\n" +
                    "丁丁APP版本: " + BuildConfig.VERSION_NAME + "\n" +
                    "裝置型號: " + DeviceName.getDeviceName() + "\n" +
                    "系統版本: " + Build.VERSION.RELEASE);
            // Wrapping the intent in a chooser makes the app picker appear every time, even if the
            // user has a default mail app.
            startActivity(Intent.createChooser(data, "請選擇郵件應用程式，例如Gmail"));
        } else if (v.getId() == R.id.cardview_contact_message) {
            Intent intent = new Intent();
            intent.setClass(activity, ContactUsMessageActivity.class);
            this.startActivity(intent);
        }
    }

    /**
     * Returning true with no items added gives the toolbar an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
