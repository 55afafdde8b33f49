/*
 * Collects a customer question made of name, optional order id, phone, email and question text,
 * and submits it through ContactUsManager. Each input reports text changes to this activity, and
 * afterTextChanged enables the submit button only when the four required fields are non-empty.
 * Tapping submit packs the fields into an Ecquestion, shows a spinner that cannot be cancelled,
 * and passes a VolleyCallback and the Ecquestion to doSubmitEcquestion. The callback dismisses the
 * spinner and toasts the result. onDestroy recycles the toolbar's back-arrow bitmap and dismisses
 * any spinner that was created.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.manager.ContactUsManager;
import com.eltavo.tintinapp.model.Ecquestion;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

public class ContactUsMessageActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private static final String TAG = ContactUsMessageActivity.class.getSimpleName();
    // View
    private EditText editText_message_name, editText_message_orderid, editText_message_tel, editText_message_email, editText_message_question;
    private Button btn_contact_us_submit;
    private Activity activity;
    private Bitmap bitmap;
    /**
     * A new spinner is created on each submit. The field lets both the request callback and
     * onDestroy dismiss whichever spinner is current.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_contact_us_message);
        activity = this;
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
     * A missing view makes one of the listener calls below throw NullPointerException, which
     * onCreate catches and answers by closing the activity.
     */
    private void initObjView() throws NullPointerException {
        editText_message_name = findViewById(R.id.edittext_message_name);
        editText_message_orderid = findViewById(R.id.edittext_message_orderid);
        editText_message_tel = findViewById(R.id.edittext_message_tel);
        editText_message_email = findViewById(R.id.edittext_message_email);
        editText_message_question = findViewById(R.id.edittext_message_question);
        btn_contact_us_submit = findViewById(R.id.btn_rateit_submit);

        // Every field, including the optional order id, triggers the same re-check of the submit
        // button.
        editText_message_name.addTextChangedListener(this);
        editText_message_orderid.addTextChangedListener(this);
        editText_message_tel.addTextChangedListener(this);
        editText_message_email.addTextChangedListener(this);
        editText_message_question.addTextChangedListener(this);
        btn_contact_us_submit.setOnClickListener(this);
    }

    private void initSelfActionBar() throws NullPointerException {
        setSupportActionBar(findViewById(R.id.default_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            int mHeightPixels = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, mHeightPixels, mHeightPixels);
            Drawable mDrawable = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(mDrawable);
        }
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0)
            super.onBackPressed();
        else
            getFragmentManager().popBackStack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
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
        // Dismissing here keeps the spinner window from leaking if the activity is destroyed
        // before the request answers.
        if (pDialog != null)
            pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The button state is recomputed from all four required fields on every edit. For example,
        // with name "A", phone "0912", email "a@b" and an empty question, the result is false and
        // the button stays disabled; the order id never affects it.
        setBtnEnable(editText_message_name.getText().length() != 0 && editText_message_tel.getText().length() != 0 && editText_message_email.getText().length() != 0 && editText_message_question.getText().length() != 0);
    }

    @Override
    public void onClick(View v) {
        // Only the submit button has this listener, so no id check is made. Each tap builds a
        // fresh Ecquestion from the current text exactly as typed, with no trimming.
        Ecquestion ecquestion = new Ecquestion();
        ecquestion.setName(editText_message_name.getText().toString());
        ecquestion.setOrderid(editText_message_orderid.getText().toString());
        ecquestion.setEmail(editText_message_email.getText().toString());
        ecquestion.setTelno(editText_message_tel.getText().toString());
        ecquestion.setQuestion(editText_message_question.getText().toString());

        ContactUsManager submitManager = new ContactUsManager();

        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("問題回報中, 請稍後...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Because the spinner cannot be cancelled, it blocks further input until the callback
        // dismisses it or the activity is destroyed.
        pDialog.setCancelable(false);
        pDialog.show();

        submitManager.doSubmitEcquestion(new VolleyCallback() {
            @Override
            public void onSuccess(Object mObject) {
                if (pDialog != null)
                    pDialog.dismiss();
                // The success text is whatever mObject.toString() yields, so the server's reply
                // shapes what the user reads.
                Toast.makeText(activity, mObject.toString(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(String message) {
                if (pDialog != null)
                    pDialog.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }

            // A 404 is reported the same way as any other failure: the spinner is dismissed and
            // the message is toasted.
            @Override
            public void on404Failure(String message) {
                onFailure(message);
            }
        }, ecquestion);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Besides toggling clickability, the button switches between a solid blue background and a
     * faded one, so the disabled state is visible.
     */
    private void setBtnEnable(boolean enable) {
        btn_contact_us_submit.setEnabled(enable);
        if (enable)
            btn_contact_us_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50));
        else
            btn_contact_us_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50_alpha0_3));
    }
}
