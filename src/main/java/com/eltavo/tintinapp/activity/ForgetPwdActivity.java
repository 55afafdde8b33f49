/*
 * Runs the forgot-password screen, where the user enters an email, a name and a text captcha to
 * request a password-reset mail. After layout the captcha image is drawn into the ImageView, and
 * tapping the image makes a new one. The confirm button is enabled only while all three fields are
 * non-empty. When clicked, it checks the inputs and the captcha answer, then sends email and name
 * through MemberManager with a VolleyCallback. A progress dialog stays up until that callback
 * reports success, which opens a dialog that closes the screen, or failure, which shows a toast.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;
import com.eltavo.tintinapp.utility.captcha.TextCaptcha;

public class ForgetPwdActivity extends BaseActivity {

    private static final String TAG = ForgetPwdActivity.class.getSimpleName();

    /**
     * Message codes for the handler below: 1 shows the success dialog, 2 a timeout toast and 3 the
     * toast built from errormsg.
     */
    private static final int MSG_FORGET_PWD_SUCCESS_MAIL= 1;
    private static final int MSG_FORGET_PWD_FAILED_NO_RESPONSE = 2;
    private static final int MSG_FORGET_PWD_ERROR = 3;
    /**
     * Number of characters drawn into each captcha image.
     */
    private static final int CAPTCHA_LEN = 6;
    private Activity activity;
    private Context context;
    /**
     * Holds whichever bitmap was assigned last: first the back-arrow icon, then each new captcha
     * image. onDestroy recycles only that one.
     */
    private Bitmap bitmap;
    /**
     * Created anew on every submit and dismissed by the request callbacks or in onDestroy.
     */
    private ProgressDialog pDialog;
    private SessionManager session;

    /**
     * Stays null until setCaptcha first runs, and is replaced on every refresh, so only the newest
     * image's answer is accepted.
     */
    private TextCaptcha textCaptcha;
    private ImageView img_captcha;
    private EditText txt_captcha;
    private EditText txt_forgetpwd_email;
    private EditText txt_forgetpwd_name;
    private Button btn_confirm;
    private final  String errormsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(true);
        setContentView(R.layout.activity_forgetpwd);

        // Any exception during setup logs its message, shows a load-error toast and closes the
        // screen. activity is assigned first so the toast has a context.
        try {
            activity = this;
            context = getApplicationContext();

            initSelfActionBar();
            initObjView();
        }catch (Exception e){
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void initSelfActionBar() throws NullPointerException {

        setSupportActionBar((Toolbar) findViewById(R.id.default_toolbar));
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The back-arrow drawable is decoded at a square size of c by c taken from Utility,
            // then wrapped as the up indicator.
            int c = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, c, c);
            BitmapDrawable ic = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(ic);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case android.R.id.home: {

                // With fragments on the back stack, Home pops one of them. Otherwise it acts like
                // the back key and leaves the screen.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
            break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void initObjView() throws NullPointerException{

        session = new SessionManager(context);

        txt_captcha = (EditText) findViewById(R.id.txt_captcha);
        txt_forgetpwd_email = (EditText) findViewById(R.id.txt_forgetpwd_email);
        txt_forgetpwd_name = (EditText) findViewById(R.id.txt_forgetpwd_name);

        img_captcha = (ImageView)findViewById(R.id.img_captcha);

        btn_confirm = (Button)findViewById(R.id.btn_confirm);
        btn_confirm.setEnabled(false);
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in order (email, name, captcha), and only the first empty field is
                // reported. Spaces are removed anywhere in the text and other whitespace is
                // trimmed from the ends, so input made only of spaces counts as empty.
                if(txt_forgetpwd_email.getText().toString().replaceAll(" ", "").trim().length() == 0)
                    Toast.makeText(activity, "必須輸入Email", Toast.LENGTH_LONG).show();
                else if(txt_forgetpwd_name.getText().toString().replaceAll(" ", "").trim().length() == 0)
                    Toast.makeText(activity, "必須輸入姓名", Toast.LENGTH_LONG).show();
                else if(txt_captcha.getText().toString().replaceAll(" ", "").trim().length() == 0)
                    Toast.makeText(activity, "驗證碼不可為空", Toast.LENGTH_LONG).show();
                else {
                    // The answer is compared with spaces removed, so "AB CD EF" is checked as
                    // "ABCDEF".
                    String input_captcha = txt_captcha.getText().toString().replaceAll(" ", "").trim();
                    if(textCaptcha.checkAnswer(input_captcha))
                        doSubmitMail();
                    else
                        Toast.makeText(activity, "驗證碼輸入錯誤", Toast.LENGTH_LONG).show();
                }
            }
        });

        txt_forgetpwd_email.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {  }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {  }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Uses raw lengths, so fields holding only spaces still enable the button. The
                // click handler then rejects them with a toast.
                btn_confirm.setEnabled((txt_forgetpwd_email.getText().length() != 0) && (txt_forgetpwd_name.getText().length() != 0) && (txt_captcha.getText().length() != 0));
            }
        });

        txt_forgetpwd_name.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {  }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                btn_confirm.setEnabled((txt_forgetpwd_email.getText().length() != 0) && (txt_forgetpwd_name.getText().length() != 0) && (txt_captcha.getText().length() != 0));
            }
        });

        txt_captcha.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            { }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                btn_confirm.setEnabled((txt_forgetpwd_email.getText().length() != 0) && (txt_forgetpwd_name.getText().length() != 0) && (txt_captcha.getText().length() != 0));
            }
        });

        // Tapping the image makes a new captcha, and the old answer stops being valid.
        img_captcha.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setCaptcha();
            }
        });

        img_captcha.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                return true;
            }
        });
    }

    /**
     * Sizes the captcha to the ImageView's current width and height. These are zero before layout,
     * which is why onWindowFocusChanged calls it.
     */
    private void setCaptcha() {

            if (img_captcha != null) {
                textCaptcha = new TextCaptcha(img_captcha.getWidth(), img_captcha.getHeight(), CAPTCHA_LEN, TextCaptcha.TextOptions.LETTERS_NO_SIMILAR_ONLY);
                bitmap = textCaptcha.getImage();
                img_captcha.setImageBitmap(bitmap);
            }
    }

    private void doSubmitMail(){

        MemberManager memberManager = new MemberManager();

        // Not cancelable, so the user cannot leave it open by mistake. It goes away only through
        // dismiss in onSuccess, onFailure or onDestroy.
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage("寄信中,請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        // Checks the normalized fields again. Both are already known to be non-empty when this is
        // called from the confirm button.
        if ((txt_forgetpwd_email.getText().toString().replaceAll(" ", "").trim().length() != 0) && (txt_forgetpwd_name.getText().toString().replaceAll(" ", "").trim().length() != 0)) {
            final String email = txt_forgetpwd_email.getText().toString().replaceAll(" ", "").trim();
            String name = txt_forgetpwd_name.getText().toString().replaceAll(" ", "").trim();

            try {
                memberManager.memberforgetpwd(email, name, new VolleyCallback(){

                    @Override
                    public void onSuccess(Object result) {

                        if (pDialog != null)
                            pDialog.dismiss();

                        // Create the object of AlertDialog Builder class
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        // Set title and message
                        builder.setCancelable(false);
                        // The dialog can't be cancelled, so OK, which calls finish, is the only
                        // way out.
                        builder.setTitle("密碼重設信寄送成功");
                        builder.setMessage("請到\"" + email + "\"收取密碼重設信\n(若收不到信件請檢查是否被歸類到垃圾信)");

                        // Confirm closes the screen
                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        });

                        // Create the Alert dialog
                        final AlertDialog alertD = builder.create();

                        // AlertDialog only builds its buttons when shown, so the positive button's
                        // color is set in the show listener, not before.
                        alertD.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {

                                alertD.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.tintin_blue_29));
                            }
                        });

                        // Show the Alert Dialog box
                        alertD.show();

                    }

                    @Override
                    public void on404Failure(String Message){
                            // A 404 is handled like any other failure: the dialog is dismissed and
                            // the server message is shown as a toast.
                            onFailure(Message);
                    }

                    @Override
                    public void onFailure(String Message) {
                        if (pDialog != null)
                            pDialog.dismiss();
                        Toast.makeText(activity, Message, Toast.LENGTH_LONG).show();
                    }
                });
            }catch (Exception e){
                // Exceptions thrown while starting the request are only logged.
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs after layout and on every focus change, so a new captcha replaces the current one
        // each time the window regains focus.
        setCaptcha();
    }

    /**
     * Turns message codes into UI: a success dialog that closes the screen on OK, a timeout toast,
     * or a toast with errormsg. Unlike the request callback, the success dialog reads the email
     * text field as entered, without removing spaces.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_FORGET_PWD_SUCCESS_MAIL){

                // Create the object of AlertDialog Builder class
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // Set title and message
                builder.setCancelable(false);
                builder.setTitle("密碼重設信寄送成功");
                // Reads the field when the message is handled, so it shows what is typed at that
                // moment.
                builder.setMessage("請到\"" + txt_forgetpwd_email.getText().toString() + "\"收取密碼重設信\n(若收不到信件請檢查是否被歸類到垃圾信)");

                // Confirm closes the screen
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();
                    }
                });

                // Create the Alert dialog
                final AlertDialog alertD = builder.create();

                alertD.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        alertD.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.tintin_blue_29));
                    }
                });

                // Show the Alert Dialog box
                alertD.show();
            }else if(msg.what == MSG_FORGET_PWD_FAILED_NO_RESPONSE){

                Toast.makeText(getBaseContext(), "連線逾時, 請重新執行", Toast.LENGTH_LONG).show();

            }else if(msg.what == MSG_FORGET_PWD_ERROR){

                Toast.makeText(getBaseContext(), errormsg, Toast.LENGTH_LONG).show();
            }

        }
    };

    @Override
    protected void onDestroy() {

        // Recycles only the bitmap in the field, and then clears the field so it cannot be
        // recycled a second time.
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
            bitmap = null;
        }

        // The captcha object frees its own image through its own method.
        if(textCaptcha != null)
            textCaptcha.recycleImage();

        if(pDialog != null)
            pDialog.dismiss();

        // Undoes the disableSnapshot(true) made in onCreate, before the base class finishes its
        // own teardown.
        disableSnapshot(false);
        super.onDestroy();
    }
}
