/*
 * Drives a form that checks a signed-in user's details (birth date, mobile, email, id6, security
 * question and answer) before moving on to password setup or to a verification-option screen. The
 * "verify_type" extra picks the mode. "F" and "C" fetch the stored security question through
 * EpayManager and show it read-only. "N" pre-fills birth date and email from EcmemberDao and lets
 * the user pick or write a question. Text watchers, the spinner listener and the date picker each
 * set one readiness flag, and checkBtnEnable enables submit only when all six are set. Submitting
 * validates again, calls EpayManager.verifyMber, then starts the next activity or shows an error
 * dialog that marks the field named in the reply.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VerifyMberVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.utility.BarcodeSrcConstant;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * All methods share the field state: the readiness flags, mybirth and cal_birth_dt are written by
 * listeners and read by checkBtnEnable and onClick. Only the submit button uses this class as its
 * click listener.
 */
public class VerifyMberActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = VerifyMberActivity.class.getSimpleName();

    /**
     * Fallback date seeded into the picker when no usable birth date exists. With Calendar's
     * zero-based months, 2000/0/1 means 1 January 2000.
     */
    private static final int DEFAULT_BIRTH_YEAR = 2000;
    private static final int DEFAULT_BIRTH_MONTH = 0;
    private static final int DEFAULT_BIRTH_DAYOFMONTH = 1;

    private DatePickerDialog datePickerDialog;

    private Activity activity;
    private Context context;
    private String mymberno;

    private SessionManager session;
    private EcmemberDao ecmemberDao;

    private Bitmap bitmap;

    /**
     * True when the spinner shows a built-in entry (position 0 or a fixed question), so the
     * question text is read from the string array rather than the edit text. It stays false in "F"
     * and "C" modes because the spinner is hidden there.
     */
    private boolean isDefaultQuestion = false;
    /**
     * Holds the last spinner position picked by the user.
     */
    private int sec_question_index = 0;

    /**
     * Readiness flags, one per required input, combined by checkBtnEnable; each starts false and
     * is recomputed by its own listener.
     */
    private boolean isBirthDone = false;
    private boolean isTelDone = false;
    private boolean isId6Done = false;
    private boolean isEmailDone = false;
    private boolean isSecAnsDone = false;
    private boolean isSecQustDone = false;

    private EditText edittext_verifymber_mobile;
    private EditText edittext_verifymber_email;
    private EditText edittext_verifymber_id6;

    private MaterialSpinner sp_verifymber_sec_question;
    private EditText edittext_verifymber_sec_question;
    private EditText edittext_verifymber_sec_answer;

    private Button btn_verifymber_submit;

    private TextView txt_verifymber_label;

    private CheckBox cbox_verifymber_mail_notify;
    private TextView cbox_verifymber_mail_notify_label;
    private RelativeLayout rrlayout_verifymber_mail_notify;
    private RelativeLayout rrlayout_verifymber_support_info;

    // for birthday input
    private TextView txt_verifymber_birth;
    private RelativeLayout rlayout_email;
    private RelativeLayout rlayout_birth;

    private ProgressDialog pDialog;
    private AlertDialog dialog;

    /**
     * Mode taken from the intent: "F", "C" or "N", or "" when the extra is absent, in which case
     * neither data load in onCreate runs.
     */
    private String verify_type = "";

    /**
     * Birth date as a "yyyyMMdd" string, e.g. "19900315"; empty until the profile or the date
     * picker supplies one, and checkValidFormat tests it for emptiness in "C"/"F" modes.
     */
    private String mybirth = "";

    /**
     * Created lazily and shared by initMberBirthAndEmail, setupMberBirth and the picker's
     * listener, so a date set in one place seeds the next picker opening.
     */
    private Calendar cal_birth_dt = null;


    /**
     * Lays out the screen, reads the mode, wires the views, then either redirects to login or
     * loads mode-specific data. Any exception thrown along the way ends in the catch block, which
     * shows a toast and closes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(true);  // disable screenShot
        setContentView(R.layout.activity_verify_mber);
        try {
            activity = this;
            context = getApplicationContext();
            session = new SessionManager(context);
            ecmemberDao = new EcmemberDao(context);

            // verify_type must be set before initObjView, whose switch chooses which rows are
            // visible from it.
            Intent intent = getIntent();
            if (intent.hasExtra("verify_type")) {
                verify_type = intent.getStringExtra("verify_type");
            } else {
                verify_type = "";
            }

            initObjView();
            initSelfActionBar();

            // An empty result means no session or no readable profile. The screen hands off to
            // login instead of continuing without an identifier.
            mymberno = checkIsLogin();
            if (mymberno.isEmpty()) {
                switchToLogin();
            } else {
                // The data loads run after initObjView because they write into views and rely on
                // the watchers already being attached.
                if (verify_type.equals("F") || verify_type.equals("C")) { // F:forget, get sec_question
                    getSecQuestion();
                } else if(verify_type.equals("N")) { // N:new, get birth and email from ecmember
                    initMberBirthAndEmail();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, (e.getMessage() != null) ? (e.getMessage()) : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The back-arrow bitmap is decoded at a size from Utility.getSuitableIconLength and kept in a
     * field, so onDestroy can recycle it.
     */
    private void initSelfActionBar() throws NullPointerException {
        setSupportActionBar((Toolbar) findViewById(R.id.default_toolbar));
        // Get a support ActionBar corresponding to this toolbar
        if (getSupportActionBar() != null) {
            // Enable the Up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Enable Home Button
            getSupportActionBar().setHomeButtonEnabled(true);
            // Set dynamic drawable
            final int iconLength = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(), R.drawable.ic_back_arrow, iconLength, iconLength);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(bitmapDrawable);
        }
    }

    /**
     * Pops the platform fragment back stack if it has entries; otherwise closes the activity as
     * usual.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            // Defer to Activity if we have no fragment back stack
            super.onBackPressed();
        } else {
            // Defer to FragmentManager if we have a fragment back stack
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The toolbar's up arrow follows the same rule as the hardware back key, and the item is still
     * passed on to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toolbar back arrow handling
        if (item.getItemId() == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                // Defer to Activity if we have no fragment back stack
                super.onBackPressed();
            } else {
                // Defer to FragmentManager if we have a fragment back stack
                getFragmentManager().popBackStack();
            }
        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * Returns "" unless the session reports a login and the DAO yields a record. If getAllEcmember
     * returns null, the call to getMberno throws, the catch logs it, and "" is still returned.
     */
    private String checkIsLogin() {

        String mymberno = "";

        if(this.session.isLoggedIn()) {
            try {
                Ecmember ecmember = ecmemberDao.getAllEcmember();
                mymberno = ecmember.getMberno();
            } catch (Exception e) {
                Log.e(TAG, (e.getMessage() != null) ? (e.getMessage()) : "error");
            }
        }

        return mymberno;
    }

    /**
     * finish() removes this screen from the back stack, so pressing back on the login screen does
     * not return here.
     */
    private void switchToLogin() {

        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();

    }

    /**
     * Finds every view and attaches the listeners that keep the readiness flags current. It then
     * sets visibility by verify_type, so that field must already hold its final value.
     */
    private void initObjView() throws NullPointerException {
        txt_verifymber_birth = findViewById(R.id.txt_verifymber_birth);
        edittext_verifymber_email = findViewById(R.id.edittext_verifymber_email);
        edittext_verifymber_id6 = findViewById(R.id.edittext_verifymber_id6);
        rrlayout_verifymber_support_info = findViewById(R.id.rrlayout_verifymber_support_info);
        sp_verifymber_sec_question = findViewById(R.id.sp_verifymber_sec_question);
        edittext_verifymber_sec_question = findViewById(R.id.edittext_verifymber_sec_question);
        edittext_verifymber_sec_answer = findViewById(R.id.edittext_verifymber_sec_answer);
        btn_verifymber_submit = findViewById(R.id.btn_verifymber_submit);
        edittext_verifymber_mobile = findViewById(R.id.edittext_verifymber_mobile);
        cbox_verifymber_mail_notify = findViewById(R.id.cbox_verifymber_mail_notify);
        rrlayout_verifymber_mail_notify = findViewById(R.id.rrlayout_verifymber_mail_notify);
        cbox_verifymber_mail_notify_label = findViewById(R.id.cbox_verifymber_mail_notify_label);
        txt_verifymber_label = findViewById(R.id.txt_verifymber_label);
        rlayout_email = findViewById(R.id.rlayout_email);
        rlayout_birth = findViewById(R.id.rlayout_birth);

        // Each watcher recomputes a single flag from the trimmed text and calls checkBtnEnable.
        // Whitespace-only input therefore counts as empty.
        edittext_verifymber_mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isTelDone = s.toString().trim().length() != 0;

                checkBtnEnable();
            }
        });

        edittext_verifymber_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isEmailDone = s.toString().trim().length() != 0;

                checkBtnEnable();
            }
        });

        edittext_verifymber_id6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ready only at exactly six characters after trimming. For example, "123456 "
                // trims to six and counts, while "12345" does not.
                isId6Done = s.toString().trim().length() == 6;

                checkBtnEnable();
            }
        });

        edittext_verifymber_sec_question.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // While a built-in question is selected, the hidden edit text's content is ignored
                // and the spinner listener owns isSecQustDone. In "F"/"C" modes this branch runs
                // when getSecQuestion fills the field, so an empty server answer clears the flag
                // set earlier.
                if (!isDefaultQuestion) {
                    isSecQustDone = s.toString().trim().length() != 0;

                    checkBtnEnable();
                }

            }
        });

        edittext_verifymber_sec_answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isSecAnsDone = s.toString().trim().length() != 0;

                checkBtnEnable();
            }
        });

        btn_verifymber_submit.setOnClickListener(this);

        // The spinner entries and the lookup in onClick both come from R.array.verify_question, so
        // the index-to-text mapping depends on that one array.
        ArrayAdapter sp_verify_type_adapter = new ArrayAdapter(this, R.layout.spinner_item_ecmrp, getResources().getStringArray(R.array.verify_question));
        sp_verify_type_adapter.setDropDownViewResource(R.layout.spinner_item_ecmrp);

        sp_verifymber_sec_question.setAdapter(sp_verify_type_adapter);
        sp_verifymber_sec_question.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.border_spinner, null));

        // Position 0 counts as no choice, and the last position opens the custom-question field.
        // Any other position is a ready built-in question. With an array of five entries, position
        // 4 shows the edit text and takes readiness from its current text, while positions 1 to 3
        // are ready at once.
        sp_verifymber_sec_question.setOnItemSelectedListener((view, position, id, item) -> {
            if (position == 0) {
                edittext_verifymber_sec_question.setVisibility(View.GONE);
                isDefaultQuestion = true;
                isSecQustDone = false;
            } else if (position == this.getResources().getStringArray(R.array.verify_question).length - 1) { // 自訂安全問題
                edittext_verifymber_sec_question.setVisibility(View.VISIBLE);
                isDefaultQuestion = false;
                isSecQustDone = !edittext_verifymber_sec_question.getText().toString().trim().isEmpty();
            } else {
                edittext_verifymber_sec_question.setVisibility(View.GONE);
                isDefaultQuestion = true;
                isSecQustDone = true;
            }

            sec_question_index = position;
            checkBtnEnable();
        });

        // Tapping the label next to the checkbox flips its checked state, just as tapping the box
        // does.
        cbox_verifymber_mail_notify_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbox_verifymber_mail_notify.setChecked(!cbox_verifymber_mail_notify.isChecked());
            }
        });

        // birthday input
        txt_verifymber_birth.setText("點我輸入生日");
        // Each tap builds and shows a fresh date picker seeded from the current birth value.
        txt_verifymber_birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupMberBirth();
            }
        });

        // Every listed mode shows the birth and email rows and clears both flags; only "N" also
        // shows the support-info and mail-notify rows. An unlisted mode such as "" matches no case
        // and keeps the layout's own visibility.
        switch (verify_type) {
            case "F":
                rrlayout_verifymber_support_info.setVisibility(View.GONE);
                rrlayout_verifymber_mail_notify.setVisibility(View.GONE);

                rlayout_birth.setVisibility(View.VISIBLE);
                rlayout_email.setVisibility(View.VISIBLE);

                isBirthDone = false;
                isEmailDone = false;
                break;
            case "C":
                rrlayout_verifymber_support_info.setVisibility(View.GONE);
                rrlayout_verifymber_mail_notify.setVisibility(View.GONE);

                rlayout_birth.setVisibility(View.VISIBLE);
                rlayout_email.setVisibility(View.VISIBLE);

                isBirthDone = false;
                isEmailDone = false;
                break;
            case "N":
                rrlayout_verifymber_support_info.setVisibility(View.VISIBLE);
                rrlayout_verifymber_mail_notify.setVisibility(View.VISIBLE);

                rlayout_birth.setVisibility(View.VISIBLE);
                rlayout_email.setVisibility(View.VISIBLE);

                isBirthDone = false;
                isEmailDone = false;
                break;
        }

        // Outside "N" (including ""), the question comes from getSecQuestion, so the spinner is
        // hidden and the field is shown read-only. The flag is preset to true, but the watcher
        // recomputes it when the fetched text arrives.
        if (!verify_type.equals("N")) { // F, C sec Question use EditText
            sp_verifymber_sec_question.setVisibility(View.GONE);
            edittext_verifymber_sec_question.setVisibility(View.VISIBLE);

            edittext_verifymber_sec_question.setEnabled(false);
            isSecQustDone = true;

        }

    }

    /**
     * Copies each non-empty date part into cal_birth_dt separately, subtracting one from the month
     * for Calendar's zero-based months. The text is formatted and the date locked only when all
     * three parts exist. For example, year "1990", month "03" and day "15" give mybirth
     * "19900315", shown as "1990-03-15". A non-numeric part throws NumberFormatException to
     * onCreate's catch.
     */
    private void initMberBirthAndEmail() {
        Ecmember ecmember = ecmemberDao.getAllEcmember();

        if (ecmember != null) {
            DateFormat df1 = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);

            if (cal_birth_dt == null) {
                cal_birth_dt = Calendar.getInstance(Locale.TAIWAN);
            }

            String sYear = "";
            String sMonth = "";
            String sDay = "";

            if (ecmember.getYear() != null && !ecmember.getYear().isEmpty()) {
                sYear = ecmember.getYear();
                cal_birth_dt.set(Calendar.YEAR, Integer.parseInt(sYear));
            }

            if (ecmember.getMonth() != null && !ecmember.getMonth().isEmpty()) {
                sMonth = ecmember.getMonth();
                cal_birth_dt.set(Calendar.MONTH, Integer.parseInt(sMonth) - 1);
            }

            if (ecmember.getDay() != null && !ecmember.getDay().isEmpty()) {
                sDay = ecmember.getDay();
                cal_birth_dt.set(Calendar.DATE, Integer.parseInt(sDay));
            }

            if (!sYear.isEmpty() && !sMonth.isEmpty() && !sDay.isEmpty()) {
                mybirth = df1.format(cal_birth_dt.getTime());

                txt_verifymber_birth.setText(genFormatBirth(mybirth));
                isBirthDone = true;

                txt_verifymber_birth.setEnabled(false);
            }


            // The email is locked only when the trimmed value matches the same pattern
            // checkValidFormat uses; otherwise the field stays editable. setText also fires the
            // email watcher, which sets the flag and refreshes the button.
            if (ecmember.getEmail1() != null && !ecmember.getEmail1().isEmpty()) {

                String email = ecmember.getEmail1().trim();

                if (!email.isEmpty() && email.matches("^[\\w-_.+]*[\\w-_.]@([\\w]+\\.)+[\\w]+[\\w]$")) {
                    isEmailDone = true;
                    edittext_verifymber_email.setText(email);
                    edittext_verifymber_email.setEnabled(false);

                }
            }

        }
    }

    /**
     * Shows a non-cancelable spinner dialog, then asks EpayManager for the question tied to
     * mymberno. Every callback path dismisses the dialog, and a 404 is handled like any other
     * failure.
     */
    private void getSecQuestion() {
        try {
            final EpayManager epayManager = new EpayManager(activity);

            pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            pDialog.setMessage("載入中, 請稍候");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);

            pDialog.show();

            epayManager.getEpaySecQuestion(mymberno, new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    String question = result.toString();

                    // Writing the question into the field fires its watcher, which recomputes
                    // isSecQustDone from this text.
                    edittext_verifymber_sec_question.setText(question);

                    pDialog.dismiss();
                }

                @Override
                public void onFailure(String message) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                    pDialog.dismiss();
                }

                @Override
                public void on404Failure(String message) {
                    onFailure(message);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? (e.getMessage()) : "error");
        }
    }

    /**
     * Seeds cal_birth_dt from mybirth, or from the default date when mybirth is empty or fails to
     * parse. It then opens a spinner-style picker at that date. Choosing a date rewrites mybirth,
     * the shown text and isBirthDone, then rechecks the button.
     */
    private void setupMberBirth() {
        final DateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);

        if (cal_birth_dt == null) {
            cal_birth_dt = Calendar.getInstance(Locale.TAIWAN);
        }

        try {

            if (mybirth == null || mybirth.isEmpty()) {
                cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
                cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
                cal_birth_dt.set(Calendar.DATE, DEFAULT_BIRTH_DAYOFMONTH);
            } else {
                try {
                    // The string is parsed twice, once to test for null and once to set the time;
                    // a ParseException from either call takes the default-date branch.
                    if (df.parse(mybirth) != null) {
                        cal_birth_dt.setTime(Objects.requireNonNull(df.parse(mybirth)));
                    } else {
                        cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
                        cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
                        cal_birth_dt.set(Calendar.DATE, DEFAULT_BIRTH_DAYOFMONTH);
                    }
                } catch (ParseException pe) {
                    cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
                    cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
                    cal_birth_dt.set(Calendar.DATE, DEFAULT_BIRTH_DAYOFMONTH);
                }
            }

        } catch (NumberFormatException ex) {
            if (ex.getMessage() == null) {
                Log.e(TAG, "ERROR, ex.getMessage(): NULL ");

            } else {
                Log.e(TAG, ex.getMessage());

            }

            cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
            cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
            cal_birth_dt.set(Calendar.DATE, DEFAULT_BIRTH_DAYOFMONTH);
        }

        datePickerDialog = new DatePickerDialog(this, R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                cal_birth_dt.set(Calendar.YEAR, year);
                cal_birth_dt.set(Calendar.MONTH, monthOfYear);
                cal_birth_dt.set(Calendar.DATE, dayOfMonth);

                mybirth = df.format(cal_birth_dt.getTime());

                txt_verifymber_birth.setText(genFormatBirth(mybirth));

                // A formatted date is never empty, so any confirmed pick marks the birth date
                // ready.
                isBirthDone = !mybirth.isEmpty();
                checkBtnEnable();

                datePickerDialog.dismiss();
            }
        }, cal_birth_dt.get(Calendar.YEAR), cal_birth_dt.get(Calendar.MONTH), cal_birth_dt.get(Calendar.DATE));

        datePickerDialog.show();
    }

    /**
     * Reformats a "yyyyMMdd" string for display, e.g. "19900315" becomes "1990-03-15". It returns
     * null when parsing fails, since the exception is caught and logged.
     */
    private String genFormatBirth(String mybirth) {
        try {
            DateFormat df1 = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);

            if (df1.parse(mybirth) != null) {

                return df2.format(Objects.requireNonNull(df1.parse(mybirth)));
            }
        } catch (java.lang.Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? (e.getMessage()) : "error");
        }

        return null;
    }


    /**
     * Pads single-digit values to two characters: 5 gives "05" and 12 gives "12".
     */
    public String checkDigit(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }

    /**
     * Recycles the toolbar bitmap and dismisses any progress dialog before teardown, so no dialog
     * window outlives the activity. Screenshots are allowed again on the way out.
     */
    @Override
    protected void onDestroy() {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        if (pDialog != null) {
            pDialog.dismiss();
        }

        disableSnapshot(false); // enable screenShot

        super.onDestroy();
    }

    /**
     * Returning true without inflating anything leaves the options menu empty, so the toolbar
     * shows only the up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Runs only for the submit button, and only after checkValidFormat passes. It shows a
     * non-cancelable dialog, gathers the trimmed inputs, resolves the question text, and sends
     * everything to EpayManager.verifyMber. Each callback dismisses the dialog.
     */
    @Override
    public void onClick(View v) {
        if (checkValidFormat()) {
            final EpayManager epayManager = new EpayManager(activity);

            pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            pDialog.setMessage("驗證會員身份中,請稍後");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);

            pDialog.show();

            String mymberno = this.mymberno;
            String mobile = edittext_verifymber_mobile.getText().toString().trim();
            String sValue = this.mybirth;
            String email = edittext_verifymber_email.getText().toString().trim();
            final String id6 = edittext_verifymber_id6.getText().toString().trim();

            final String sec_question;
            // A built-in question is sent as its text from the string array at the spinner's
            // selected index. Otherwise the edit text is sent: the custom question in "N" mode, or
            // the fetched question in "F"/"C" modes.
            if (isDefaultQuestion) {
                String[] question = getResources().getStringArray(R.array.verify_question);
                sec_question = question[sp_verifymber_sec_question.getSelectedIndex()].trim();
            } else {
                sec_question = edittext_verifymber_sec_question.getText().toString().trim();
            }

            final String sec_answer = edittext_verifymber_sec_answer.getText().toString().trim();

            // The boolean argument is true only in "N" mode, compared without regard to case.
            epayManager.verifyMber(mymberno, mobile, sValue, email, id6, sec_question, sec_answer, verify_type.equalsIgnoreCase("N"), new VerifyMberVolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    // "N" continues to password setup and carries id6, the question, the answer
                    // and the checkbox as "Y" or "N". Other modes go to the verification-option
                    // screen.
                    if (verify_type.equalsIgnoreCase("N")) {
                        String mail_notify = (cbox_verifymber_mail_notify.isChecked() ? "Y" : "N");

                        switchToEpayPwd(id6, sec_question, sec_answer, mail_notify);
                    } else {
                        switchToVerifyOption();
                    }

                    pDialog.dismiss();
                }

                @Override
                public void onFailure(String message) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

                    pDialog.dismiss();
                }

                // A 403 reply names the rejected field in col; that field is turned red before the
                // error dialog opens.
                @Override
                public void on403Failure(String message, String col) {
                    doNotifyCol(col);

                    pDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(VerifyMberActivity.this);
                    builder.setTitle("驗證失敗");
                    builder.setMessage(message);
                    builder.setCancelable(true);
                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog dialog = builder.create();

                    // The button colour is set in the show listener because getButton returns the
                    // button only once the dialog has been created and shown.
                    dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(getResources().getColor(R.color.tintin_blue_29)));

                    dialog.show();

                }
            });
        }
    }

    /**
     * Colours the field named by col red and the other four dark grey; an unknown name turns all
     * five grey. A null or empty col leaves every colour unchanged.
     */
    private void doNotifyCol(String col) {
        if (col != null && !col.isEmpty()) {
            switch (col) {
                case "birth":
                    txt_verifymber_birth.setTextColor(getResources().getColor(R.color.md_red_A400));
                    edittext_verifymber_email.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_mobile.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_id6.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_sec_answer.setTextColor(getResources().getColor(R.color.md_grey_800));
                    break;
                case "email":
                    txt_verifymber_birth.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_email.setTextColor(getResources().getColor(R.color.md_red_A400));
                    edittext_verifymber_mobile.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_id6.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_sec_answer.setTextColor(getResources().getColor(R.color.md_grey_800));
                    break;
                case "mobile":
                    txt_verifymber_birth.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_email.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_mobile.setTextColor(getResources().getColor(R.color.md_red_A400));
                    edittext_verifymber_id6.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_sec_answer.setTextColor(getResources().getColor(R.color.md_grey_800));
                    break;
                case "id6":
                    txt_verifymber_birth.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_email.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_mobile.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_id6.setTextColor(getResources().getColor(R.color.md_red_A400));
                    edittext_verifymber_sec_answer.setTextColor(getResources().getColor(R.color.md_grey_800));
                    break;
                case "sec_answer":
                    txt_verifymber_birth.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_email.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_mobile.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_id6.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_sec_answer.setTextColor(getResources().getColor(R.color.md_red_A400));
                    break;
                default:
                    txt_verifymber_birth.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_email.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_mobile.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_id6.setTextColor(getResources().getColor(R.color.md_grey_800));
                    edittext_verifymber_sec_answer.setTextColor(getResources().getColor(R.color.md_grey_800));
                    break;
            }
        }
    }

    /**
     * Opens EpayPwdActivity in SET_PASSWORD mode with no barcode source. This activity is not
     * finished, so pressing back returns to the form.
     */
    public void switchToEpayPwd(String id6, String sec_question, String sec_answer, String mail_notify) {

        Intent intent = new Intent();
        intent.setClass(activity, EpayPwdActivity.class);
        intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.SET_PASSWORD);
        intent.putExtra("BarcodeSrcConstant", BarcodeSrcConstant.NONE);
        intent.putExtra("id6", id6);
        intent.putExtra("sec_question", sec_question);
        intent.putExtra("sec_answer", sec_answer);
        intent.putExtra("mail_notify", mail_notify);

        startActivity(intent);

    }


    /**
     * Passes the mode and the trimmed mobile number on, with no_mobile fixed to false because a
     * mobile entry is required before submit.
     */
    private void switchToVerifyOption() {
        Intent intent = new Intent();
        intent.setClass(activity, VerifyOptionActivity.class);
        intent.putExtra("verify_type", verify_type);
        intent.putExtra("mobile", edittext_verifymber_mobile.getText().toString().trim());
        intent.putExtra("no_mobile", false);

        startActivity(intent);

    }

    /**
     * In "C"/"F" modes it first requires a birth date and an email matching the pattern. Then it
     * checks, for every mode, the mobile, id6, any custom question and the answer, stopping at the
     * first failure with a toast. It returns true only when every check passes.
     */
    private boolean checkValidFormat() {

        if (verify_type.equalsIgnoreCase("C")||verify_type.equalsIgnoreCase("F")) { // forgot, check birth and email
            if (mybirth.isEmpty()) {
                Toast.makeText(activity, "必須要設定生日", Toast.LENGTH_LONG).show();
                return false;
            } else if (edittext_verifymber_email.getText().toString().trim().isEmpty()) {
                Toast.makeText(activity, "必須要輸入Email信箱", Toast.LENGTH_LONG).show();
                return false;
            } else if (!edittext_verifymber_email.getText().toString().trim().matches("^[\\w-_.+]*[\\w-_.]@([\\w]+\\.)+[\\w]+[\\w]$")) {
                Toast.makeText(activity, "必須輸入有效的Email信箱", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if (edittext_verifymber_mobile.getText().toString().trim().isEmpty()) {
            Toast.makeText(activity, "必須要輸入手機號碼", Toast.LENGTH_LONG).show();
            return false;
        } else if (edittext_verifymber_id6.getText().toString().trim().isEmpty() &&
                edittext_verifymber_id6.getText().toString().trim().length() != 6) {
            Toast.makeText(activity, "必須要輸入身分證尾6碼", Toast.LENGTH_LONG).show();
            return false;
        } else if (!isDefaultQuestion&&edittext_verifymber_sec_question.getText().toString().trim().isEmpty()) {
            Toast.makeText(activity, "必須要輸入自訂安全問題", Toast.LENGTH_LONG).show();
            return false;
        } else if (edittext_verifymber_sec_answer.getText().toString().trim().isEmpty()) {
            Toast.makeText(activity, "必須要輸入自訂安全問題的答案", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Enables submit only when all six flags are true, and tints it with the solid or the faded
     * colour to match. For example, if every flag but isId6Done is set, the button stays disabled
     * and faded.
     */
    private void checkBtnEnable() {
        boolean isVerifyDone;
        isVerifyDone = (isBirthDone
                && isTelDone
                && isId6Done
                && isEmailDone
                && isSecAnsDone
                && isSecQustDone);

        btn_verifymber_submit.setEnabled(isVerifyDone);

        if (isVerifyDone) {
            btn_verifymber_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50));
        } else {
            btn_verifymber_submit.setBackgroundColor(getResources().getColor(R.color.tintin_blue_50_alpha0_3));
        }

    }
}
