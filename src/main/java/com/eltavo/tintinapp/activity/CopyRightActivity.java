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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EchealthManager;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.utility.BarcodeSrcConstant;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.CopyrightConstant;
import com.eltavo.tintinapp.utility.Utility;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CopyRightActivity extends BaseActivity {
    private static final String TAG = CopyRightActivity.class.getSimpleName();
    private Activity activity;
    private Bitmap bitmap;
    private Context context;

    private ProgressDialog pDialog;

    private CheckBox cbox_check_agree;
    private Button btn_confirm;
    private TextView cbox_check_agree_label;

    /**
     * Holds the flow type. Because it is static it is shared by every instance of this screen, and
     * each onCreate overwrites it before any listener reads it.
     */
    private static int copyrightConstant;

    /**
     * Fallback birth parts used when a stored part is empty or fails to parse. The month is 0
     * because Calendar months are zero-based, so 0 means January.
     */
    private static final int DEFAULT_BIRTH_YEAR = 2000; // default year
    private static final int DEFAULT_BIRTH_MONTH = 0; // january
    private static final int DEFAULT_BIRTH_DAYOFMONTH = 1; // set date as 1
    /**
     * Created on first use in needUpdateBirth and reused afterwards. It seeds the date picker and
     * receives the picked date.
     */
    private Calendar cal_birth_dt = null;
    private DatePickerDialog datePickerDialog;

    private TextView txt_idno_label;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_copyright);

        activity = this;
        context = getApplicationContext();

        // Any exception during setup, such as a view missing from the layout, is logged. The
        // activity then shows a toast and closes instead of staying half-initialised.
        try {
            Intent intentFromMain = getIntent();

            // Without the extra the flow is NONE. In that case the button keeps its layout text
            // and a click on it matches no branch, so nothing happens.
            if (intentFromMain.hasExtra("CopyrightConstant")) {
                copyrightConstant = intentFromMain.getIntExtra("CopyrightConstant", CopyrightConstant.NONE);
            } else {
                copyrightConstant = CopyrightConstant.NONE;
            }

            this.initSelfActionBar();

            this.initObjView();

        } catch (Exception ex) {
            Log.e(TAG, (ex.getMessage() != null) ? ex.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Uses the layout's toolbar as the action bar and replaces the up arrow with a bitmap decoded
     * at a size from Utility.getSuitableIconLength. The bitmap is kept in a field so onDestroy can
     * recycle it.
     */
    private void initSelfActionBar() throws NullPointerException {
        setSupportActionBar((Toolbar)findViewById(R.id.default_toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            int suitableIconLength = Utility.getSuitableIconLength(this);

            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_back_arrow, suitableIconLength, suitableIconLength);

            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    private void initObjView () throws NullPointerException {
        cbox_check_agree =(CheckBox)findViewById(R.id.cbox_check_agree);
        cbox_check_agree_label = findViewById(R.id.cbox_check_agree_label);

        btn_confirm = findViewById(R.id.btn_confirm);

        txt_idno_label = findViewById(R.id.txt_idno_label);

        // Only ECHEALTH also replaces the label text in txt_idno_label. The other flows change
        // just the button caption.
        if(this.copyrightConstant == CopyrightConstant.ECHEALTH) {
            txt_idno_label.setText(this.getResources().getString(R.string.label_mberinfo_privacy_epayacc_context));
            btn_confirm.setText(getResources().getString(R.string.btn_start_echealth));
        } else if (this.copyrightConstant == CopyrightConstant.EPAY) {
            btn_confirm.setText(getResources().getString(R.string.btn_start_epay));
        } else if (this.copyrightConstant == CopyrightConstant.MEMBER_REG) {
            btn_confirm.setText(getResources().getString(R.string.btn_start_regmember));
        }


        // Tapping the text label toggles the checkbox. setChecked also fires the change listener
        // below, which sets the same enabled state again.
        cbox_check_agree_label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbox_check_agree.isChecked()) {
                    cbox_check_agree.setChecked(false);
                    btn_confirm.setEnabled(false);
                } else {
                    cbox_check_agree.setChecked(true);
                    btn_confirm.setEnabled(true);
                }
            }
        });

        // Keeps the confirm button's enabled state equal to the checkbox state. Before the first
        // change, the button's state comes from the layout.
        cbox_check_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btn_confirm.setEnabled(true);
                } else {
                    btn_confirm.setEnabled(false);
                }
            }
        });

        // Dispatches on the flow type read in onCreate. The EPAY branch goes straight to
        // verification and does not pass through checkBirth.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (copyrightConstant == CopyrightConstant.ECHEALTH) {
                    activateEchealthAcc();
                } else if (copyrightConstant == CopyrightConstant.EPAY) {
                    switchToVerifyMber();
                } else if (copyrightConstant == CopyrightConstant.MEMBER_REG){
                    switchToMember();
                }
            }
        });
    }


    /**
     * Replaces any earlier spinner with a non-cancelable one before reading the stored member.
     * With no stored member it only shows a toast asking the user to log in again.
     */
    private void activateEchealthAcc() {
        if (this.pDialog != null) {
            this.pDialog.dismiss();
        }

        this.pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        pDialog.setMessage("健康金開戶中, 請稍候");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        final EcmemberDao ecmDAO = new EcmemberDao(context);
        Ecmember ecmember = ecmDAO.getAllEcmember();

        if (ecmember != null) {
            final String mberno = ecmember.getMberno();
            EchealthManager echealthManager = new EchealthManager(activity);
            // On success the server's result text is shown in a non-cancelable dialog whose only
            // button finishes this screen. Failures and 404s only dismiss the spinner and toast
            // the message, so the user stays here and can tap confirm again.
            echealthManager.activateMberAcc(mberno, new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }

                    try {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        builder.setMessage(result.toString());
                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        final AlertDialog alertD = builder.create();
                        // The positive button is recoloured in onShow because getButton returns
                        // the dialog's buttons only once the dialog has been shown.
                        alertD.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button btn = alertD.getButton(AlertDialog.BUTTON_POSITIVE);
                                btn.setTextColor(activity.getResources().getColor(R.color.tintin_blue_29));
                            }
                        });
                        alertD.show();
                    }  catch (Exception ex) {
                        Log.e(TAG," 2 ON FAILURE: " + result);
                        Toast.makeText(activity, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }

                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }

                @Override
                public void on404Failure(String errorMessage) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Toast.makeText(activity, "請重新登入會員", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the server whether the stored member qualifies for e-payment. Success moves on to
     * verification, a 404 is treated as a missing birthday and opens the date picker, and any
     * other failure toasts the message.
     */
    private void checkBirth () {
        final EcmemberDao ecmDAO = new EcmemberDao(context);
        final Ecmember ecmember = ecmDAO.getAllEcmember();

        if (ecmember != null) {

            if (this.pDialog != null) {
                this.pDialog.dismiss();
            }
            this.pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
            pDialog.setMessage("檢查會員資訊中, 請稍候");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();

            final String mberno = ecmember.getMberno();
            MemberManager memberManager = new MemberManager();

            memberManager.checkMberForEpay(mberno,  new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }

                    switchToVerifyMber();
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }

                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                }

                @Override
                public void on404Failure(String errorMessage) {
                    if (pDialog != null) {
                        pDialog.dismiss();
                    }
                    needUpdateBirth(ecmember);
                }
            });

        } else {
            Toast.makeText(activity, "請重新登入會員", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Seeds the calendar from the member's stored year, month and day strings. The stored month is
     * 1-based, so "03" becomes index 2 (March). An empty or null part falls back to its default.
     */
    private void needUpdateBirth(final Ecmember ecmember) {

        if (cal_birth_dt == null) {
            cal_birth_dt = Calendar.getInstance(Locale.TAIWAN);
        }

        try {
            if (ecmember.getYear() != null && !ecmember.getYear().isEmpty()) {
                cal_birth_dt.set(Calendar.YEAR, Integer.parseInt(ecmember.getYear()));
            } else {
                cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
            }

            if (ecmember.getMonth()!= null && !ecmember.getMonth().isEmpty()) {
                cal_birth_dt.set(Calendar.MONTH, Integer.parseInt(ecmember.getMonth()) - 1);
            } else {
                cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
            }

            if (ecmember.getDay()!= null && !ecmember.getDay().isEmpty()) {
                cal_birth_dt.set(Calendar.DAY_OF_MONTH, Integer.parseInt(ecmember.getDay()));
            } else {
                cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);
            }
        } catch (NumberFormatException ex) {
            if (ex.getMessage() == null) {
                Log.e(TAG, "ERROR, ex.getMessage(): NULL ");
            } else {
                Log.e(TAG, ex.getMessage());
            }
            cal_birth_dt.set(Calendar.YEAR, DEFAULT_BIRTH_YEAR);
            cal_birth_dt.set(Calendar.MONTH, DEFAULT_BIRTH_MONTH);
            cal_birth_dt.set(Calendar.DAY_OF_MONTH, DEFAULT_BIRTH_DAYOFMONTH);
        }

        // On date set, the parts are written back into the member as zero-padded strings. For
        // example, year 1990, month index 4 and day 7 become "1990", "05" and "07". These strings
        // are then sent to the server.
        datePickerDialog = new DatePickerDialog(this, R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                cal_birth_dt.set(Calendar.YEAR, year);
                cal_birth_dt.set(Calendar.MONTH, month);
                cal_birth_dt.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                ecmember.setYear(String.format(Locale.TAIWAN, "%04d", cal_birth_dt.get(Calendar.YEAR)));
                int month_picker = cal_birth_dt.get(Calendar.MONTH) + 1;

                ecmember.setMonth(String.format(Locale.TAIWAN, "%02d", month_picker));
                ecmember.setDay(String.format(Locale.TAIWAN, "%02d", cal_birth_dt.get(Calendar.DAY_OF_MONTH)));

                datePickerDialog.dismiss();
                updateMberBirthInfo(ecmember.getMberno(), ecmember.getYear(), ecmember.getMonth(), ecmember.getDay());
            }
        }, cal_birth_dt.get(Calendar.YEAR), cal_birth_dt.get(Calendar.MONTH), cal_birth_dt.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();

        // The toast appears together with the picker and tells the user why a birthday is being
        // requested.
        Toast.makeText(activity, "會員生日尚未設定, 請設定生日以完成電子支付開通", Toast.LENGTH_LONG).show();
    }

    // update mber birth
    private void updateMberBirthInfo(final String mberno, final String year, final String month, final String day) {
        // Updates the birthday on the server first. Only after success is the local record
        // updated, with the same strings and the current time, before continuing to verification.
        final EcmemberDao mDao = new EcmemberDao(context);

        // Assigns a new spinner without dismissing the old one. On the checkBirth path, the 404
        // callback has already dismissed the previous one before the picker opened.
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        final MemberManager mberManager = new MemberManager();

        pDialog.setMessage("更新會員生日中, 請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);

        pDialog.show();

        mberManager.memberUpdateBirth(mberno, year, month, day, new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }

                final Date date = new Date();
                // Saves only the birth fields plus a timestamp, so local data matches what the
                // server accepted.
                mDao.updateOnlyBirth(mberno, year, month, day, date);

                // continue to next check;
                switchToVerifyMber();
            }

            @Override
            public void onFailure(String errorMessage) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }

                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
            @Override
            public void on404Failure(String errorMessage) {
                // A 404 here gets the same spinner dismissal and toast as any other failure.
                onFailure(errorMessage);
            }
        });
    }

    /**
     * Opens verification with verify_type "N". Finishing this screen means back navigation does
     * not return to the consent page.
     */
    private void switchToVerifyMber() {
        final Intent intent = new Intent();
        intent.setClass(activity, VerifyMberActivity.class);
        intent.putExtra("verify_type", "N");
        startActivity(intent);
        // exit
        finish();
    }

    /**
     * Opens password setup in SET_PASSWORD mode with barcode source NONE, then finishes this
     * screen.
     */
    private void switchToEpayPwd() {
        final Intent intent = new Intent();
        intent.setClass(activity, EpayPwdActivity.class);
        intent.putExtra("PWDMODE", EpayPwdActivity.PWDMODE.SET_PASSWORD);
        // initial barcodeSrcType to NONE
        intent.putExtra("BarcodeSrcConstant", BarcodeSrcConstant.NONE);
        //  Move to EpayPwd
        startActivity(intent);
        // exit
        finish();
    }

    /**
     * The isNewUser flag "Y" is nested in a Bundle stored under the extra key "bundle". The
     * receiver must therefore read that Bundle first and then the string inside it.
     */
    private void switchToMember() {
        final Bundle mberExtras = new Bundle();
        mberExtras.putString("isNewUser", "Y");
        final Intent intent = new Intent();
        intent.setClass(activity, MemberInfoActivity.class);
        intent.putExtra("bundle", mberExtras);
        //  Move to member info page
        startActivity(intent);
        // exit
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow pops the framework fragment back stack when it has entries and otherwise
        // acts as back. The event is still passed on to super afterwards.
        if ((item.getItemId() == android.R.id.home)) {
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

        // Recycles the arrow bitmap decoded in initSelfActionBar. The isRecycled check prevents
        // recycling it twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // Dismisses any spinner still showing so its window does not outlive the activity, for
        // example when the activity is destroyed during a request.
        if (this.pDialog != null) {
            this.pDialog.dismiss();
        }

        super.onDestroy();
    }

}
