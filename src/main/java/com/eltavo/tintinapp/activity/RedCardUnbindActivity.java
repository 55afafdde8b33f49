/*
 * Shows the logged-in member's card screen: the red card number from the default shared
 * preferences, plus the point total, POS member number and invoice carrier code tied to the member
 * record read through EcmemberDao. onCreate checks login, reads the preferences and views, starts
 * the point lookup and loads posno and phonecode. onWindowFocusChanged then, once view sizes are
 * known, picks a card background and calls setBarcode to draw the ZXing barcodes into those views.
 * Menu actions, background taps and dialogs start member sync, carrier binding or card unbind
 * through network callbacks, and most successes finish the activity. The pref, posno, phonecode,
 * pDialog and bitmap fields are shared across these steps, and window brightness is raised on
 * resume and set back on pause and stop.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.eltavo.library.htmlspanner.HtmlSpanner;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.MberSyncVolleyCallback;
import com.eltavo.tintinapp.callback.RedPointVolleyCallback;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.RedCardManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.EcmemberSyncInfo;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.DeviceUuidFactory;
import com.eltavo.tintinapp.utility.EAN13CodeBuilder;
import com.eltavo.tintinapp.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RedCardUnbindActivity extends BaseActivity {

    private static final String TAG = RedCardUnbindActivity.class.getSimpleName();
    /**
     * Compile-time switch for the analytics event logged in onCreate; while it is true the event
     * is logged on every create that passes the login check.
     */
    private static final boolean ENABLE_FIREBASE_EVENT = true;
    /**
     * Two-character prefix put before the stored card number before it goes to EAN13CodeBuilder,
     * so a 10-character card number becomes a 12-character input.
     */
    private static final String BARCODE_HEADER = "58";
    private ImageView img_redcard_bg, img_redcard_barcode, img_redcard_icon,
            img_redcard_invoice;
    private LinearLayout llayout_barcode, llayout_barcode_invoice;
    private TextView txt_redcard_name, txt_redcard_no, txt_redcard_point_total, txt_redcard_no_invoice,
            txt_redcard_point_note, txt_redcard_changetype;
    private Context context;
    private Activity activity;
    private EcmemberDao ecmemberDao;
    private SessionManager session;
    private ProgressDialog pDialog;
    private Bitmap bitmap;
    /**
     * Divisor for the card background's corner radius: the larger bitmap side divided by 32, so a
     * 960 by 600 bitmap gets 30-pixel corners.
     */
    private final static float DEFAULT_CORNER_RADIUS_DIV_BIG = 32.0f;
    private SharedPreferences pref;
    private String mymberno;
    /**
     * System brightness read once in initObjView, before onResume changes the window, and passed
     * back to setBrightness on pause and stop.
     */
    private int cur_brightness;
    /**
     * Last window brightness fraction computed by setBrightness, in the range 1/255 to 1.
     */
    float BackLightValue = 0.5f;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * POS member number and invoice carrier code from the member record; they start empty and are
     * filled at the end of onCreate, before the first focus change reads them.
     */
    private String posno = "", phonecode = "";
    /**
     * True while the red card side is shown; changeCardType reads it to pick the other side and
     * then flips it.
     */
    private boolean is_redcard_member = true;
    /**
     * Opaque ARGB colors used for set and unset cells of the barcode matrix.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, else null so encodeAsBitmap passes
     * no hints. "A12345" gives null; any CJK character gives "UTF-8".
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Picks the menu from the stored card number at creation time: a non-empty number inflates the
     * unbind menu, an empty one the bind menu. pref must already be assigned, which happens in
     * initObjView during onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final String redcard_barcode = pref.getString("PREF_REDCARD_BARCODE", "");

        if (!redcard_barcode.isEmpty()) {
            getMenuInflater().inflate(R.menu.redcard_unbind_menu, menu);
        }else {
            getMenuInflater().inflate(R.menu.redcard_bind_menu, menu);
        }
        return true;
    }

    /**
     * Order matters here: initObjView assigns pref before it is read for the analytics event, and
     * posno and phonecode are filled before the window first gains focus, where
     * onWindowFocusChanged uses them. Any exception during setup shows a toast and closes the
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_red_card_unbind);
        try {
            context = this.getApplicationContext();
            session = new SessionManager(context);
            activity = this;
            ecmemberDao = new EcmemberDao(context);

            // checkIsLogin returns "" both when the session is logged out and when reading the
            // stored member fails, and either case opens login. This activity then closes, so it
            // gets no menu, resume or focus without the setup below, which assigns pref.
            if ((mymberno = checkIsLogin()).isEmpty()) {
                switchToMemberLogin();
                finish();
            }
            else {
                initObjView();
                initSelfActionBar();
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                final String redcard_barcode = pref.getString("PREF_REDCARD_BARCODE", "");
                // ---- fire event ----
                if (ENABLE_FIREBASE_EVENT) {
                    // Builds the analytics bundle with the card number, which may be empty, and a
                    // local timestamp; a failure here is only logged and does not stop the screen
                    // from loading.
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("cardno", redcard_barcode);
                        bundle.putString("event_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                Locale.TAIWAN).format(new Date()));
                        if (mFirebaseAnalytics != null) {
                            mFirebaseAnalytics.logEvent("event_using_redcard", bundle);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                    }
                }
                // Starts the asynchronous point lookup; the total is written into its view later
                // by the callback, not by this call.
                getPoint(mymberno, redcard_barcode);
                posno = getPosno();
                phonecode = getPhonecode();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Assigns pref and every view field, so it must run before anything that reads them. The card
     * holder name comes from the stored red card user when set; otherwise from the DAO record, and
     * if that read fails the layout's default text stays.
     */
    private void initObjView() throws NullPointerException {
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // ---- redcard area -----------------------------------
        txt_redcard_name = findViewById(R.id.txt_redcard_name);
        img_redcard_bg = findViewById(R.id.img_redcard_bg);
        img_redcard_barcode = findViewById(R.id.img_redcard_barcode);
        txt_redcard_no = findViewById(R.id.txt_redcard_no);
        img_redcard_icon = findViewById(R.id.img_redcard_icon);
        txt_redcard_point_total = findViewById(R.id.txt_redcard_point_total);
        txt_redcard_point_note = findViewById(R.id.txt_redcard_point_note);
        llayout_barcode = findViewById(R.id.llayout_barcode);
        llayout_barcode_invoice = findViewById(R.id.llayout_barcode_invoice);
        img_redcard_invoice = findViewById(R.id.img_redcard_invoice);
        txt_redcard_no_invoice = findViewById(R.id.txt_redcard_no_invoice);
        txt_redcard_changetype = findViewById(R.id.txt_redcard_changetype);
        // ----------------------------------------------------
        String redcard_user = pref.getString("PREF_REDCARD_USER", "");
        if (!redcard_user.isEmpty()) {
            txt_redcard_name.setText(redcard_user);
        }
        else {
            try {
                Ecmember entity = ecmemberDao.getAllEcmember();
                String app_user = entity.getName();
                txt_redcard_name.setText(app_user);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
        }
        // Captured here in onCreate, before onResume raises the window brightness;
        // getDefaultBrightness gives -1 if the system setting cannot be read.
        cur_brightness = getDefaultBrightness();
        // ----------------------------------------------------
        Glide.with(activity)
                .asGif()
                .load(R.drawable.logo)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(img_redcard_icon);
        // ----------------------------------------------------
        Spannable note = new HtmlSpanner(txt_redcard_point_note.getCurrentTextColor(),
                txt_redcard_point_note.getTextSize())
                .fromHtml(getResources().getString(R.string.label_redcard_note));
        // The note is HTML from a string resource, rendered by HtmlSpanner with the TextView's own
        // color and size so it matches the surrounding text.
        txt_redcard_point_note.setText(note);
    }

    /**
     * Dismisses any progress dialog first so it is not left attached to a window that is about to
     * close.
     */
    private void switchToMemberLogin() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        // LoginActivity is started on top, and onCreate then finishes this activity.
        startActivity(intent);
    }

    /**
     * Installs the layout toolbar as the action bar and replaces the up arrow with a bitmap
     * decoded at a size from Utility.getSuitableIconLength. That bitmap is stored in the shared
     * bitmap field, which later steps overwrite.
     */
    private void initSelfActionBar() throws NullPointerException {
        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            int length = Utility.getSuitableIconLength(this);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                    R.drawable.ic_back_arrow, length, length);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    /**
     * Returns the member number of the stored record, or "" when the session is logged out or the
     * DAO read throws.
     */
    private String checkIsLogin() {
        if (session.isLoggedIn()) {
            try {
                Ecmember entity = ecmemberDao.getAllEcmember();
                return entity.getMberno();
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
        }
        return "";
    }

    /**
     * Same pattern as checkIsLogin, returning the record's invoice carrier code; "" when logged
     * out or on a read error, which setBarcode treats as no carrier bound.
     */
    private String getPhonecode() {
        if (session.isLoggedIn()) {
            try {
                Ecmember entity = ecmemberDao.getAllEcmember();
                Log.d(TAG, " xxxxx MY PHONECODE: "+entity.getPhonecode());
                return entity.getPhonecode();
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
        }
        return "";
    }

    /**
     * Returns the record's POS member number; "" when logged out or on error. An empty value makes
     * onWindowFocusChanged show the bind background.
     */
    private String getPosno() {
        if (session.isLoggedIn()) {
            try {
                Ecmember entity = ecmemberDao.getAllEcmember();
                return entity.getPos_mberno();
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
        }
        return "";
    }

    // -------- get Redcard barcode bitmap --------------------------------------------------
    private Bitmap encodeAsBitmap(String contents, BarcodeFormat format,
                                  int desiredWidth, int desiredHeight) throws WriterException {
        // Null contents give a null bitmap, which callers pass to setImageBitmap and so leave the
        // image empty. An unsupported format also returns null; a WriterException goes to the
        // caller, and every caller in this class catches it.
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            Log.w(TAG, " UNSUPPORT BARCODE FORMAT");
            return null;
        }
        // Width and height come from the encoded matrix rather than the requested size. Pixels are
        // stored row-major: with a width of 300, cell (5, 2) lands at index 2 * 300 + 5 = 605.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    // ---------------------------------------------------------------------------------------

    // -------- 向紅利系統取得點數 ----------------------------------------------------------------
    private void getPoint(final String ecmember_no, final String redcard_barcode) {
        // ---- Loading dialog ----------------------------------
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        // The spinner cannot be cancelled, so it stays until one of the three callbacks below
        // dismisses it, or onPause does.
        pDialog.setMessage("取得點數中,請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        // ------------------------------------------------------
        final RedCardManager redCardManager = new RedCardManager();
        // Each callback dismisses the spinner first. Success shows the count with a suffix, 120
        // giving "120點"; a general failure toasts the message and clears the total, while a 404
        // clears it without a toast.
        redCardManager.findPoint(ecmember_no, redcard_barcode, new RedPointVolleyCallback() {
            @Override
            public void onSuccess(int point) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                String txt_point = point + "點";
                txt_redcard_point_total.setText(txt_point);
            }

            @Override
            public void onFailure(String errMsg) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
                txt_redcard_point_total.setText("");
            }

            @Override
            public void on404Failure(String errMsg) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                txt_redcard_point_total.setText("");
            }
        });
    }
    // ---------------------------------------------------------------------------------------

    // -------- manage toolbar action -----------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation pops the framework fragment back stack when it has entries, otherwise
        // behaves like Back. The bind and unbind items only start their flows; the superclass
        // result is returned in all cases.
        if (item.getItemId() == android.R.id.home) {
            // ------ switch back to parent activity -------
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            } else {
                getFragmentManager().popBackStack();
            }
        } else if (item.getItemId() == R.id.action_bind_redcard) {
            switchToBindRedCard();
        }else if(item.getItemId() == R.id.action_unbind_redcard) {
            onUnbindRedcard();
        }
        return super.onOptionsItemSelected(item);
    }
    // ---------------------------------------

    // *************** Member Binding **********************************************************
    private void doInitMberBind() {
        // Called on each focus change that shows the bind background; setting a new listener
        // replaces the previous one, so taps still run checkBind once.
        img_redcard_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBind();
            }
        });
    }

    /**
     * Checks in order, stopping at the first gap with a toast: logged in, a stored record, a name,
     * year, month and day, a mobile number. Then it shows a confirmation listing those values and
     * the card number when one is stored; only the positive button starts doSyncMber.
     */
    private void checkBind() {
        if (session.isLoggedIn()) {
            Ecmember ecmember;
            try {
                ecmember = ecmemberDao.getAllEcmember();
                if (ecmember == null) {
                    Toast.makeText(activity, "請重新登入會員後再進行作業", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
                Toast.makeText(activity, "出現錯誤無法綁定："+ ex.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }

            if (ecmember.getName().isEmpty()) {
                Toast.makeText(activity, "會員要有姓名才可以進行作業", Toast.LENGTH_LONG).show();
                return;
            }

            if ((ecmember.getYear().isEmpty()) || (ecmember.getMonth().isEmpty())
                    || (ecmember.getDay().isEmpty())) {
                Toast.makeText(activity, "會員要有生日才可以進行作業", Toast.LENGTH_LONG).show();
                return;
            }

            if (ecmember.getMobile().isEmpty()) {
                Toast.makeText(activity, "會員要有手機號碼才可以進行作業", Toast.LENGTH_LONG).show();
                return;
            }
            // Birthday parts are joined with hyphens exactly as stored, without padding or
            // reformatting.
            final String birthday = ecmember.getYear() +"-"+ ecmember.getMonth() +"-"+ ecmember.getDay();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            try {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String redcard_barcode = pref.getString("PREF_REDCARD_BARCODE", "");
                StringBuilder message = new StringBuilder();
                message.append("姓名：").append(ecmember.getName()).append("\n");
                message.append("生日：").append(birthday).append("\n");
                message.append("手機：").append(ecmember.getMobile()).append("\n");
                if (!redcard_barcode.isEmpty()) {
                    message.append("紅利卡卡號：").append(redcard_barcode);
                }
                alertDialog.setTitle("即將會員同步，請檢查資訊無誤，若有誤請到\"APP會員 -> 會員資料修改\"進行修正");
                alertDialog.setMessage(message.toString());
            }
            catch (Exception ex) {
                // If building the text fails, the dialog is still shown, with only the buttons.
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
            alertDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    doSyncMber(ecmember);
                }
            });
            alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

        }else {
            Toast.makeText(activity, "請重新登入會員後再進行作業", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the member number and stored card number to MemberManager.memberSync. A direct success
     * saves the returned POS number and closes the screen; a 203 result with candidates moves to
     * the choice dialog; failures show showErrorDialog.
     */
    private void doSyncMber(final Ecmember ecmember) {
        // ---- Loading dialog ----------------------------------
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        final MemberManager memberManager = new MemberManager();
        pDialog.setMessage("會員整合中, 請稍後 ...");
        final SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        // Both values are read before the request so the callbacks use the number that was sent,
        // even if the record changes meanwhile.
        final String mberno = ecmember.getMberno();
        final String redcard_barcode_pref = pref.getString("PREF_REDCARD_BARCODE", "");
        // ------------------------------------------------------
        memberManager.memberSync(mberno, redcard_barcode_pref, new MberSyncVolleyCallback() {
            @Override
            public void onSuccess(String posmberno, String message) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // -----------------------------------------------------------
                // update pos no.
                ecmemberDao.updatePosMberno(mberno, posmberno);
                // Finishing lets the next visit to this screen reload posno from the updated
                // record, which changes the card background and barcode.
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void on203Success(List<EcmemberSyncInfo> syncInfoList) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // ---------------------------------------------------------------------
                // show list dialog for user to choose (for multiple choice)
                if ((syncInfoList != null) && (!syncInfoList.isEmpty())) {
                    // An empty or null candidate list only dismisses the spinner, with no message.
                    doMultipleMbernoBind(mberno, syncInfoList);
                }
            }

            @Override
            public void onFailure(String errMsg) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                showErrorDialog(errMsg);
            }
        });
    }

    /**
     * Shared by both sync paths; the message comes from the server callback as given.
     */
    private void showErrorDialog(String errMsg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("會員整合失敗");
        alertDialog.setMessage(errMsg);
        alertDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Lists each candidate POS account with its last transaction day, converted from yyyyMMdd to
     * yyyy/MM/dd. A missing or unparseable day shows as blank. The chosen account is then bound
     * through memberBindByPosCno.
     */
    private void doMultipleMbernoBind(final String mberno, final List<EcmemberSyncInfo> syncInfos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // One-element array so the anonymous listeners can change the chosen POS number; Java only
        // lets inner classes capture effectively final locals.
        final String vip_no[] = {""};

        int size = syncInfos.size();
        String[] listItems = new String[size];
        String pos_cno, last_date;
        SimpleDateFormat from_inputFormat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
        SimpleDateFormat to_outputFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN);

        for (int i = 0; i < size; i++) {
            // ---- parse to local date format ----
            if ((syncInfos.get(i).getLastd() != null) && (!syncInfos.get(i).getLastd().isEmpty())) {
                try {
                    // A parse failure is logged and shows a blank day instead of stopping the
                    // list.
                    Date date = from_inputFormat.parse(syncInfos.get(i).getLastd());
                    if (date != null) {
                        last_date = to_outputFormat.format(date);
                    }
                    else {
                        last_date = "";
                    }
                }
                catch (ParseException ex) {
                    if (ex.getMessage() != null) {
                        Log.e(TAG, ex.getMessage());
                    }
                    else {
                        Log.e(TAG, "NULL");
                    }
                    last_date = "";
                }
            }
            else {
                last_date = "";
            }
            pos_cno = "POS帳號：" + syncInfos.get(i).getPosmberno() +"\n"
                    + "最新交易日：" + last_date +"\n";
            listItems[i] = pos_cno;
        }
        // Back and outside taps are disabled, so only the two buttons can close the dialog.
        builder.setCancelable(false); // no cancelled event !!!!
        if (!syncInfos.isEmpty()) {
            vip_no[0] = syncInfos.get(0).getPosmberno(); // Set to default (select first)
        }
        // Index 0 is pre-checked to match the default stored in vip_no, so confirming without a
        // tap binds the first candidate.
        builder.setSingleChoiceItems(listItems, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selected_index) {
                vip_no[0] = syncInfos.get(selected_index).getPosmberno();
            }
        });

        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice dialog closes before the spinner appears; if the bind fails, the user
                // gets the error dialog and must start the sync again to choose once more.
                dialog.dismiss();
                // ---- Do binding with multiple "pos vip no." ----
                // ---- Loading dialog ----------------------------
                pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                // Success saves the chosen POS number locally and closes the screen, as in
                // doSyncMber; both failure kinds go to the same error dialog.
                final MemberManager memberManager = new MemberManager();
                pDialog.setMessage("會員整合中, 請稍後 ...");
                PreferenceManager.getDefaultSharedPreferences(context);
                pDialog.setIndeterminate(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setCancelable(false);
                pDialog.show();
                // ---------------------------------------------------
                memberManager.memberBindByPosCno(mberno, vip_no[0], new VolleyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }
                        // -----------------------------------------------------------
                        // update pos no.
                        ecmemberDao.updatePosMberno(mberno, vip_no[0]);
                        // The success result is shown through toString, so any result object gives
                        // a readable toast.
                        Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        if (pDialog != null) {
                            pDialog.dismiss();
                        }
                        showErrorDialog(errMsg);
                    }

                    @Override
                    public void on404Failure(String errMsg) {
                        onFailure(errMsg);
                    }
                });
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("有多個相同帳號，請選擇要綁定的帳號");
        builder.show();
    }
    // *******************************************************************************************

    // ---- switch to Menu selected page -----------------
    private void switchToBindRedCard() {
        // Opens the bind screen on top; this screen stays underneath and its menu keeps the state
        // from when it was created.
        Intent intent = new Intent();
        intent.setClass(activity, RedCardBindActivity.class);
        startActivity(intent);
    }

    // NOTE : view sizes from getWidth() & getHeight() are only known once the window has focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gain or loss, because hasFocus is not checked, including
        // when a dialog opens or closes. The card number and posno choose among three backgrounds:
        // an empty posno always gives the bind-needed image with tap-to-bind; posno without a card
        // number gives the plain member image; both give the red card image with the type switch
        // shown.
        super.onWindowFocusChanged(hasFocus);
        // ----- Setup default image bg by local -------------------------------
        String redcard_barcode = pref.getString("PREF_REDCARD_BARCODE", "");

        // The image is decoded at the view's measured size, which is only known once the layout
        // has run.
        if (redcard_barcode.isEmpty()) {
            if(posno.isEmpty()) {
                bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                        R.drawable.card_sample_needbind, img_redcard_bg.getWidth(),
                        img_redcard_bg.getHeight());
                doInitMberBind();
                txt_redcard_changetype.setVisibility(View.INVISIBLE);
            } else {
                bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                        R.drawable.card_sample_nomber_bg, img_redcard_bg.getWidth(),
                        img_redcard_bg.getHeight());
                txt_redcard_changetype.setVisibility(View.INVISIBLE);
            }
        } else {
            if(posno.isEmpty()) {
                bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                        R.drawable.card_sample_needbind, img_redcard_bg.getWidth(),
                        img_redcard_bg.getHeight());
                doInitMberBind();
                txt_redcard_changetype.setVisibility(View.INVISIBLE);
            } else {
                bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                        R.drawable.card_sample_bg, img_redcard_bg.getWidth(),
                        img_redcard_bg.getHeight());
                // ---------- card type switch ---------------
                txt_redcard_changetype.setVisibility(View.VISIBLE);
                // The switch flips between the red card barcode and the POS member barcode; see
                // changeCardType.
                txt_redcard_changetype.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeCardType();
                    }
                });
            }
        }
        // ---- make image to be round corner ---------------------------------
        RoundedBitmapDrawable roundedBitmapDrawable =
                RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // Rounded corners scale with the bitmap; see DEFAULT_CORNER_RADIUS_DIV_BIG for the worked
        // size.
        roundedBitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / DEFAULT_CORNER_RADIUS_DIV_BIG);
        img_redcard_bg.setImageDrawable(roundedBitmapDrawable);
        // ----- Display barcode of redcard ------------------------------------
        setBarcode();
    }

    // Toggles between the red card and the member card display
    private void changeCardType() {
        // With is_redcard_member true the screen shows the red card, so this loads the member
        // background and, below, the POS barcode; false goes the other way. The switch label is
        // set to name the side the next tap will show.
        if (is_redcard_member) {
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                    R.drawable.card_sample_nomber_bg, img_redcard_bg.getWidth(),
                    img_redcard_bg.getHeight());
        } else {
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                    R.drawable.card_sample_bg, img_redcard_bg.getWidth(),
                    img_redcard_bg.getHeight());
        }
        // ---- make image to be round corner ---------------------------------
        RoundedBitmapDrawable roundedBitmapDrawable =
                RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        roundedBitmapDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / DEFAULT_CORNER_RADIUS_DIV_BIG);
        img_redcard_bg.setImageDrawable(roundedBitmapDrawable);
        // --------------------------------------------------------------------
        if (is_redcard_member) {
            // ------- switch to member card ---------------------
            txt_redcard_no.setText(posno);
            try {
                Log.d(TAG,"xxxx posno: "+posno);
                // CODE_128 is used for the POS number because its content is not limited to a
                // fixed count of digits the way EAN-13 is.
                bitmap = encodeAsBitmap(posno, BarcodeFormat.CODE_128,
                        img_redcard_barcode.getWidth(), img_redcard_barcode.getHeight());
                img_redcard_barcode.setImageBitmap(bitmap);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
            txt_redcard_changetype.setText(getString(R.string.label_redcard_type_redcard));
            is_redcard_member = false;
        } else {
            // ------- switch to red card -------------------
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                    R.drawable.card_sample_bg, img_redcard_bg.getWidth(),
                    img_redcard_bg.getHeight());
            // ---------- Setup red cards ------------------------
            String redcard_barcode = pref.getString("PREF_REDCARD_BARCODE", "");
            txt_redcard_no.setText(redcard_barcode);
            // The card number gets the same two-character prefix as in setBarcode; this path does
            // not check its length.
            String fullcode = new EAN13CodeBuilder(BARCODE_HEADER + redcard_barcode).getFullcode();
            try {
                bitmap = encodeAsBitmap(fullcode, BarcodeFormat.EAN_13,
                        img_redcard_barcode.getWidth(), img_redcard_barcode.getHeight());
                img_redcard_barcode.setImageBitmap(bitmap);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
            txt_redcard_changetype.setText(getString(R.string.label_redcard_type_normal));
            is_redcard_member = true;
        }
        // --------------------------------------------------------------------
    }
    // --------------------------------------------

    private void setBarcode() {
        // Chooses the main barcode: a 10-character card number becomes EAN-13 input from the
        // prefix plus the number; any other length gives a toast and falls back to the POS number
        // in CODE_128. The barcode row is hidden only when both are empty. The invoice part then
        // shows the carrier code, or a placeholder that opens doBindInvno.
        String fullcode = "";
        String redcard_barcode = pref.getString("PREF_REDCARD_BARCODE", "");

        if (!redcard_barcode.isEmpty()) {
            if (redcard_barcode.length() == 10) {
                fullcode = new EAN13CodeBuilder(BARCODE_HEADER + redcard_barcode).getFullcode();
            } else {
                Toast.makeText(activity, "必須是新的會員紅利卡(10碼)才會顯示", Toast.LENGTH_LONG).show();
            }
        }

        // An empty fullcode covers both no stored card and a card of the wrong length, so both
        // show posno.
        if (fullcode.isEmpty()) {
            txt_redcard_no.setText(posno);
            try {
                Log.d(TAG,"xxxx posno: "+posno);
                bitmap = encodeAsBitmap(posno, BarcodeFormat.CODE_128,
                        img_redcard_barcode.getWidth(), img_redcard_barcode.getHeight());
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
        } else {
            txt_redcard_no.setText(redcard_barcode);
            try {
                bitmap = encodeAsBitmap(fullcode, BarcodeFormat.EAN_13,
                        img_redcard_barcode.getWidth(), img_redcard_barcode.getHeight());
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
        }

        txt_redcard_no.setVisibility(View.VISIBLE);
        img_redcard_barcode.setVisibility(View.VISIBLE);
        img_redcard_barcode.setImageBitmap(bitmap);

        // With no POS number and no usable card code there is nothing to scan, so the whole
        // barcode row is removed from the layout.
        if (posno.isEmpty()&&fullcode.isEmpty()) {
            llayout_barcode.setVisibility(View.GONE);
        }
        else {
            llayout_barcode.setVisibility(View.VISIBLE);
        }

        // ==== INVOICE SECTION ==========================================================
        if(phonecode.isEmpty()) {
            // No carrier code: a tappable placeholder image is shown and the text line is removed.
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                    R.drawable.ic_needinvno, img_redcard_invoice.getWidth(),
                    img_redcard_invoice.getHeight());
            img_redcard_invoice.setImageBitmap(bitmap);
            img_redcard_invoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBindInvno();
                }
            });
            txt_redcard_no_invoice.setVisibility(View.GONE);
        }
        else {
            txt_redcard_no_invoice.setVisibility(View.VISIBLE);
            txt_redcard_no_invoice.setText("載具條碼：" + phonecode);
            try {
                bitmap = encodeAsBitmap(phonecode, BarcodeFormat.CODE_128,
                        img_redcard_invoice.getWidth(), img_redcard_invoice.getHeight());
                img_redcard_invoice.setImageBitmap(bitmap);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
            }
        }
    }

    /**
     * Shows a dialog for entering an invoice carrier code. Confirm checks the format with
     * checkValidPhoneCode, then sends it with the member number to MemberManager.updatePhonecode.
     * On success it saves the code locally and closes the screen so the next visit shows the new
     * barcode; on failure the dialog stays open for another try.
     */
    public void doBindInvno() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View mView = getLayoutInflater().inflate(R.layout.dialog_change_phonecode, (ViewGroup) this.findViewById(android.R.id.content), false);
            final Button confirm = mView.findViewById(R.id.btn_confirm);
            Button cancel = mView.findViewById(R.id.btn_cancel);
            confirm.setEnabled(true);
            final TextView phonecodetextfield = mView.findViewById(R.id.txt_phonecode);
            builder.setView(mView);
            final AlertDialog dialog = builder.create();
            phonecodetextfield.addTextChangedListener(new TextWatcher() {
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
            // The field is trimmed before checking and again before sending, so surrounding spaces
            // never reach the server.
            confirm.setOnClickListener(view -> {
                if (!checkValidPhoneCode(phonecodetextfield.getText().toString().trim())) {
                    Toast.makeText(activity, "必須為有效共通載具條碼", Toast.LENGTH_LONG).show();
                } else {
                    final String phonecode = phonecodetextfield.getText().toString().trim();
                    pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                    pDialog.setMessage("設定共通性載具條碼中, 請稍後 ...");
                    pDialog.setIndeterminate(false);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.setCancelable(false);
                    pDialog.show();
                    final MemberManager memberManager = new MemberManager();
                    memberManager.updatePhonecode(mymberno, phonecode, new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // The local record is updated first, so getPhonecode returns the new
                            // value the next time this screen is created.
                            ecmemberDao.updateInvoice(mymberno, phonecode);
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            dialog.dismiss();
                            Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                            finish();
                        }

                        @Override
                        public void onFailure(String result) {
                            // Only the spinner closes here; the input dialog stays open with the
                            // entered text.
                            if (pDialog != null) {
                                pDialog.dismiss();
                            }
                            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();

                        }

                        @Override
                        public void on404Failure(String errMsg) {
                            onFailure(errMsg);
                        }
                    });
                }
            });
            cancel.setOnClickListener(view -> dialog.cancel());

            dialog.show();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "error");
        }
    }

    /**
     * Accepts a slash followed by exactly seven letters, digits, '.', '-' or '+', eight characters
     * in all. "/ABC+123" passes; "ABC1234" has no slash and fails; "/ABC12" is too short and
     * fails.
     */
    private boolean checkValidPhoneCode(String phone_code) {
        boolean result = false;
        Pattern invoice_pattern = Pattern.compile("^\\/[0-9a-zA-Z\\.\\-\\+]{7}$");
        Matcher invoice_matcher = invoice_pattern.matcher(phone_code);
        if (invoice_matcher.matches()) {
            result = true;
        }
        return result;
    }

//=================== UNBIND REDCARD SECTION ===================================================
    public void onUnbindRedcard() {
        // The device UUID is sent without hyphens, so the usual 36-character form becomes 32
        // characters.
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
        final String deviceId = deviceUuidFactory.getDeviceUuid().toString().replace("-", "");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setMessage("確定要解除綁定紅利卡?");

        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // contains() checks only that the key exists, not that it is non-empty. After an
                // unbind the key stays with an empty string, which the other readers in this class
                // treat as no card.
                if (pref.contains("PREF_REDCARD_BARCODE")) {
                    // ---- Loading dialog ----------------------------------
                    pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                    pDialog.setMessage("解除綁定中,請稍後 ...");
                    pDialog.setIndeterminate(false);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.setCancelable(false);
                    pDialog.show();
                    // Success clears both the card number and the card holder name, then closes
                    // the screen; both failure kinds only toast and keep the screen open.
                    RedCardManager redCardManager = new RedCardManager();
                    redCardManager.unBindRedCard(new VolleyCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            if (pDialog != null) pDialog.dismiss();
                            Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                            // Each value is written with its own apply; both are in memory at
                            // once, so the next read of pref already sees them empty.
                            pref.edit().putString("PREF_REDCARD_BARCODE", "").apply();
                            pref.edit().putString("PREF_REDCARD_USER", "").apply();
                            finish();
                        }

                        @Override
                        public void onFailure(String result) {
                            if (pDialog != null) pDialog.dismiss();
                            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void on404Failure(String errMsg) {
                            onFailure(errMsg);
                        }

                    }, deviceId);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Button colors are set in the show listener because the dialog's buttons do not exist
        // until it has been shown.
        final android.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.tintin_blue_29));
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.tintin_blue_29));
            }
        });
        dialog.show();
    }

    // ======= SCREEN BRIGHTNESS ==================================================================
    private void setBrightness(int brightness){
        //constrain the value of brightness
        if (brightness < 1) {
            // Values are clamped to 1..255 and mapped to a fraction: 204 becomes 204 / 255 = 0.8,
            // 300 becomes 1.0, and 0 or less becomes 1 / 255.
            brightness = 1;
        } else if (brightness > 255) {
            brightness = 255;
        }
        // This changes only this window's brightness attribute; the system setting is left alone.
        BackLightValue = (float) brightness / 255;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = (float) BackLightValue;
        getWindow().setAttributes(lp);
    }

    /**
     * Reads the system brightness setting, with -1 as the default when it cannot be read.
     */
    private int getDefaultBrightness() {
        int brightness_val=Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1);
        return brightness_val;
    }
    // ============================================================================================


    @Override
    protected void onPause() {
        // Dismissing here keeps a spinner from outliving the window; a later callback calling
        // dismiss on the same dialog is then a no-op.
        super.onPause();
        if (pDialog != null) {
            if (pDialog.isShowing()) pDialog.dismiss();
        }
        setBrightness(cur_brightness);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sets the captured value again on stop, repeating the call made in onPause.
        setBrightness(cur_brightness);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The brightness is raised on every resume, so returning from another screen or dialog
        // activity raises it again.
        setBrightness(204); // 80% of max, only for this window, not the global setting.
    }

    @Override
    protected void onDestroy() {
        // The bitmap field is reused for the toolbar icon, backgrounds and barcodes, so only the
        // one assigned last is recycled here.
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        // Closes any spinner still shown so it is not left attached to the destroyed window.
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }

}
