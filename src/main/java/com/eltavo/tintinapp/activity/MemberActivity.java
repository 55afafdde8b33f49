/*
 * Runs the member screen: a header with the member's display name, three navigation buttons, and a
 * card area that shows an EAN-13 barcode built from a stored card number. onCreate sets up
 * preferences, the session and the DAO before building views, and onResume and
 * onWindowFocusChanged refresh the name and redraw the card from the SharedPreferences key
 * PREF_REDCARD_BARCODE and the session login state. Tapping the card toggles a brighter window
 * backlight, which onPause and onStop put back. The member-info button opens a password dialog
 * that verifies the password remotely through MemberManager, writes the returned JSON into the
 * local table and then opens the info screen.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.MemberManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.EAN13CodeBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both as the log tag and as the argument passed to initActionBar in onCreate.
     */
    private static final String TAG = "MemberActivity";

    /**
     * The application context, used for preferences, SessionManager and the DAO; activity is this
     * screen and is used wherever a dialog, toast or Glide request needs the activity.
     */
    private Context context;
    private Activity activity;

    private ImageButton img_btn_member_ticket, img_btn_member_info, img_btn_member_red_barcode;
    private ImageView img_mber_icon, img_cardview_bg, img_mber_bottom;
    private TextView txt_mber_name, txt_member_info, txt_member_red_barcode;

    private CardView cardview_member;

    /**
     * Prepended to a 10-character card number, giving the 12 characters handed to EAN13CodeBuilder
     * in setBarcode.
     */
    private static final String BARCODE_HEADER = "58";

    private SessionManager session;

    private SharedPreferences pref;

    private EcmemberDao ecmemberDao;
    private Ecmember ecmember;

    private static final String ICON_NAME = "icon.png";

    /**
     * Shared by the button icons, the generated barcode and the sample card background; it holds
     * whichever image was assigned last, and onDestroy recycles that one.
     */
    private Bitmap bitmap;

    private ProgressDialog pDialog;
    private AlertDialog dialog;

    /**
     * cur_brightness is the system brightness read once in initObjView (-1 when the setting is
     * missing), BackLightValue is the 0..1 window fraction last applied, and isBright tracks which
     * state a card tap toggles to.
     */
    private int cur_brightness;
    float BackLightValue = 0.5f;
    private boolean isBright = false;

    /**
     * onMemberBtnClick ignores any click that arrives less than DEFAULT_MIN_CLICKTIME (1000 ms)
     * after the last accepted one, measured with SystemClock.elapsedRealtime.
     */
    private double lastClickTime = 0;
    private static final double DEFAULT_MIN_CLICKTIME = 1000;

    /**
     * Opaque ARGB colours written into the barcode bitmap for set and unset BitMatrix cells.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, otherwise null so that
     * encodeAsBitmap passes no charset hint; an all-digit barcode such as a 13-digit EAN code
     * therefore gets null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // disableSnapshot comes from BaseActivity and is called before the layout is set.
        disableSnapshot(false);
        setContentView(R.layout.activity_member);

        // Preferences, session and DAO are created before initObjView because it reads the session
        // and the DAO at once; any exception in this setup is logged, shown as a toast and
        // finishes the activity.
        try {
            //initial views
            context = getApplicationContext();
            activity = this;

            pref = PreferenceManager.getDefaultSharedPreferences(context);
            session = new SessionManager(context);

            ecmemberDao = new EcmemberDao(context);

            initObjView();
            initActionBar(TAG);
            initDrawer();
            initNavView();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Binds the views, fills the header from the local member row, decodes the button icons and
     * loads the logo and the optional bottom image; onResume repeats the name logic so that a
     * login or edit made on another screen shows up on return.
     */
    public void initObjView() {
        //Obj init
        img_btn_member_ticket = findViewById(R.id.img_btn_member_ticket);
        img_btn_member_info = findViewById(R.id.img_btn_member_info);
        img_btn_member_red_barcode = findViewById(R.id.img_btn_member_red_barcode);

        txt_mber_name = findViewById(R.id.txt_mber_name);
        img_mber_icon = findViewById(R.id.img_mber_icon);

        img_cardview_bg = findViewById(R.id.img_cardview_bg);
        img_mber_bottom = findViewById(R.id.img_mber_bottom);

        txt_member_info = findViewById(R.id.txt_member_info);
        txt_member_red_barcode = findViewById(R.id.txt_member_red_barcode);
        // Read before anything changes the window brightness, so onClick, onPause and onStop can
        // go back to this value.
        cur_brightness = getDefaultBrightness();
        if (session.isLoggedIn()) {
            try {
                // If no row is returned, or the mobile is null, the exception is caught below and
                // the header keeps whatever it showed before.
                ecmember = ecmemberDao.getAllEcmember();
                String name = "";
                // Falls back from name to masked mobile to mberno; a mobile of "0912345678" has
                // indices 4 to 6 replaced and shows as "0912***678".
                if (ecmember.getName() != null && !ecmember.getName().isEmpty()) {
                    name = ecmember.getName();
                } else if (ecmember.getMobile().length() >= 10) {
                    StringBuilder sb = new StringBuilder(ecmember.getMobile());
                    sb.setCharAt(4, '*');
                    sb.setCharAt(5, '*');
                    sb.setCharAt(6, '*');
                    name = sb.toString();
                } else {
                    name = ecmember.getMberno();
                }
                txt_mber_name.setText(name);
                txt_member_info.setText(getResources().getString(R.string.member_info));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
        } else {
            txt_mber_name.setText("");
            txt_member_info.setText(getResources().getString(R.string.member_login));
        }

        cardview_member = findViewById(R.id.cardview_member);
        cardview_member.setOnClickListener(this);

        //set button images
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_mberinfo, (int) getResources().getDimension(R.dimen.mber_img_btn_width), (int) getResources().getDimension(R.dimen.mber_img_btn_height));
        img_btn_member_info.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_redcard, (int) getResources().getDimension(R.dimen.mber_img_btn_width), (int) getResources().getDimension(R.dimen.mber_img_btn_height));
        img_btn_member_red_barcode.setImageBitmap(bitmap);
        bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_m_ecoupon, (int) getResources().getDimension(R.dimen.mber_img_btn_width), (int) getResources().getDimension(R.dimen.mber_img_btn_height));
        img_btn_member_ticket.setImageBitmap(bitmap);

        // The logo is played as a GIF, with no disk cache for it.
        Glide.with(activity)
                .asGif()
                .load(R.drawable.logo)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(img_mber_icon);


        // The URL under "mber_bg_url" defaults to ""; an empty or null value hides the bottom
        // image with INVISIBLE, which keeps its layout space.
        String imgPath = PreferenceManager.getDefaultSharedPreferences(context).getString("mber_bg_url", "");
        if (imgPath != null) {
            if (!imgPath.isEmpty()) {
                img_mber_bottom.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(imgPath)
                        .dontTransform()
                        .into(img_mber_bottom);
            } else img_mber_bottom.setVisibility(View.INVISIBLE);
        } else img_mber_bottom.setVisibility(View.INVISIBLE);

    }

    /**
     * Debounces taps, then routes by view id; the info and red-card buttons send a logged-out user
     * to LoginActivity first.
     */
    public void onMemberBtnClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < DEFAULT_MIN_CLICKTIME) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.img_btn_member_ticket:
                switchToTicket();
                break;

            case R.id.img_btn_member_info:
                if (checkisLogin())
                    checkPwd();
                else switchToMemberLogin();
                break;

            case R.id.img_btn_member_red_barcode:
                // The default "" keeps the value non-null, so requireNonNull only guards the type;
                // no stored card opens the bind screen and a stored card opens the red card
                // screen.
                if (Objects.requireNonNull(pref.getString("PREF_REDCARD_BARCODE", "")).isEmpty()) {
                    if (!session.isLoggedIn())
                        switchToMemberLogin();
                    else switchToBindRedCard();
                } else {
                    if (!session.isLoggedIn())
                        switchToMemberLogin();
                    else switchToRedCard();
                }
                break;

        }
    }

    /**
     * Called on every gain and loss of focus; by the time the window has focus the card view has
     * been laid out, so setBarcode gets a real width and height to size the barcode.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setBarcode();
    }

    /**
     * Inserts a dash after every fourth character except the last, so "1234567890" becomes
     * "1234-5678-90" and "12345678" becomes "1234-5678".
     */
    private String genFormatCardBarcode(String barcode) {
        StringBuilder sb = new StringBuilder();
        char[] carr = barcode.toCharArray();
        for (int i = 0; i < carr.length; i++) {
            sb.append(carr[i]);
            if (i % 4 == 3 && i != carr.length - 1) {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    @Override
    protected void onDestroy() {
        // Recycles the last bitmap held in the field and dismisses both dialogs before the window
        // goes away.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        if (dialog != null)
            dialog.dismiss();
        if (pDialog != null)
            pDialog.dismiss();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only has an effect when a card number is stored: it alternates between 204 (a window
        // fraction of 0.8) and the saved system brightness. A saved value of -1 is clamped to 1 by
        // setBrightness.
        if (v.getId() == R.id.cardview_member) {
            String barcode_no = pref.getString("PREF_REDCARD_BARCODE", "");
            if (!(barcode_no != null ? barcode_no : "").isEmpty()) {
                if (isBright) {
                    setBrightness(cur_brightness);
                    isBright = false;
                } else {
                    setBrightness(204);
                    isBright = true;
                }
            }
        }
    }

    private void switchToEcmrp() {
        Intent intent = new Intent();
        intent.setClass(activity, EcmrpActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the password dialog and stores it in the dialog field before attaching listeners,
     * because the success callback and the cancel button both dismiss it through that field.
     */
    private void checkPwd() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            View view = getLayoutInflater().inflate(R.layout.dialog_check_pw, findViewById(android.R.id.content), false);

            Button btn_confirm = view.findViewById(R.id.btn_confirm);
            Button btn_cancel = view.findViewById(R.id.btn_cancel);
            TextView txt_pw = view.findViewById(R.id.txt_pw);
            btn_confirm.setVisibility(View.VISIBLE);
            btn_confirm.setVisibility(View.VISIBLE);
            alert.setView(view);

            dialog = alert.create();

            // Uses the ecmember loaded by initObjView or onResume; a null member or any other
            // exception here is logged and the dialog stays open.
            btn_confirm.setOnClickListener((View v) -> {
                try {
                    String mber_no = ecmember.getMberno();
                    String passwd = txt_pw.getText().toString().trim();

                    // The spinner cannot be cancelled, so the user waits until one of the
                    // callbacks dismisses it.
                    pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                    MemberManager memberManager = new MemberManager();
                    pDialog.setMessage("驗證中,請稍後 ...");
                    pDialog.setIndeterminate(false);
                    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pDialog.setCancelable(false);
                    pDialog.show();
                    memberManager.verifyMberno(mber_no, passwd, new VolleyCallback() {
                        @Override
                        public void onSuccess(Object arg) {
                            if (pDialog != null) pDialog.dismiss();
                            try {
                                // On success the reply is parsed as JSON and written to the local
                                // table with a fresh DAO, then the dialog closes and the info
                                // screen opens; a parse error is only logged and leaves the dialog
                                // showing.
                                final JSONObject resultObj = new JSONObject(arg.toString());
                                ecmemberDao = new EcmemberDao(context);
                                updateInfoToDB(resultObj);
                                dialog.dismiss();
                                switchToMemberInfo();
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            if (pDialog != null) pDialog.dismiss();
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        // A 404 is handled the same way as any other failure: the spinner closes
                        // and the message is shown as a toast.
                        @Override
                        public void on404Failure(String errorMessage) {
                            onFailure(errorMessage);
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                }
            });
            btn_cancel.setOnClickListener((View v) -> dialog.cancel());
            dialog.show();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    /**
     * Passes "isNewUser" = "N" inside a Bundle stored under the extra key "bundle".
     */
    private void switchToMemberInfo() {

        Bundle bundle = new Bundle();
        bundle.putString("isNewUser", "N");

        Intent intent = new Intent();
        intent.setClass(activity, MemberInfoActivity.class);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    private void switchToBindRedCard() {
        Intent intent = new Intent();
        intent.setClass(activity, RedCardBindActivity.class);
        startActivity(intent);
    }

    private void switchToRedCard() {
        Intent intent = new Intent();
        intent.setClass(activity, RedCardUnbindActivity.class);
        startActivity(intent);
    }

    private void switchToMemberLogin() {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        startActivity(intent);
    }

    private void switchToTicket() {
        Intent intent = new Intent();
        intent.setClass(activity, TicketActivity.class);
        startActivity(intent);
    }

    private boolean checkisLogin() {
        return session.isLoggedIn();
    }

    /**
     * Only a stored card number of exactly 10 characters produces a barcode, built by
     * EAN13CodeBuilder from "58" plus the number; any other non-empty length shows a toast on
     * every call and leaves barcode empty. A logged-in user with a barcode gets it drawn at the
     * card's size, and every other case, or a WriterException, falls back to the card_sample_bg_g
     * drawable.
     */
    private void setBarcode() {
        String barcode = "";

        String cardNo = pref.getString("PREF_REDCARD_BARCODE", "");
        cardNo = cardNo != null ? cardNo : "";

        if (cardNo.isEmpty())
            txt_member_red_barcode.setText(getResources().getString(R.string.member_red_barcode));
        else if (cardNo.length() == 10) {
            txt_member_red_barcode.setText(getResources().getString(R.string.member_red_barcode));
            String firstDigits = BARCODE_HEADER + cardNo;
            EAN13CodeBuilder builder = new EAN13CodeBuilder(firstDigits);
            barcode = builder.getFullcode();
        } else
            Toast.makeText(activity, "必須是新的會員紅利卡(10碼)才會顯示", Toast.LENGTH_LONG).show();

        if (session.isLoggedIn()) {
            if (!barcode.isEmpty()) {
                img_cardview_bg.setVisibility(View.INVISIBLE);
                try {
                    // encodeAsBitmap can return null for unsupported content, in which case
                    // setImageBitmap clears the image.
                    bitmap = encodeAsBitmap(barcode, BarcodeFormat.EAN_13, cardview_member.getWidth(), cardview_member.getHeight());
                } catch (WriterException e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.card_sample_bg_g, cardview_member.getWidth(), cardview_member.getHeight());
                }
                img_cardview_bg.setImageBitmap(bitmap);
                img_cardview_bg.setVisibility(View.VISIBLE);
            } else {
                img_cardview_bg.setVisibility(View.INVISIBLE);
                bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.card_sample_bg_g, cardview_member.getWidth(), cardview_member.getHeight());
                img_cardview_bg.setImageBitmap(bitmap);
                img_cardview_bg.setVisibility(View.VISIBLE);
            }
        } else {
            img_cardview_bg.setVisibility(View.INVISIBLE);
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.card_sample_bg_g, cardview_member.getWidth(), cardview_member.getHeight());
            img_cardview_bg.setImageBitmap(bitmap);
            img_cardview_bg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Encodes contents with ZXing's MultiFormatWriter into a BitMatrix and copies it row by row
     * into an ARGB_8888 bitmap; null contents or an IllegalArgumentException from the writer
     * return null instead of throwing.
     */
    private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            Log.w(TAG, " UNSUPPORT BARCODE FORMAT");
            return null;
        }
        // The matrix's own size is used rather than the requested size because the writer can
        // return different dimensions.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row-major, so with a width of 300 the cell (x=5, y=2) lands at
            // index 2*300+5 = 605.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Restores the saved brightness and clears isBright so the next card tap brightens again;
     * onStop restores the brightness as well but leaves the flag alone.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setBrightness(cur_brightness);
        isBright = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        setBrightness(cur_brightness);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateBadge comes from BaseActivity; the name is then reloaded with the same fallback as
        // initObjView and the card redrawn.
        updateBadge();
        if (session.isLoggedIn()) {
            try {
                ecmember = ecmemberDao.getAllEcmember();
                String name = "";
                if (ecmember.getName() != null && !ecmember.getName().isEmpty()) {
                    name = ecmember.getName();
                } else if (ecmember.getMobile().length() >= 10) {
                    StringBuilder sb = new StringBuilder(ecmember.getMobile());
                    sb.setCharAt(4, '*');
                    sb.setCharAt(5, '*');
                    sb.setCharAt(6, '*');
                    name = sb.toString();
                } else {
                    name = ecmember.getMberno();
                }
                txt_mber_name.setText(name);
                txt_member_info.setText(getResources().getString(R.string.member_info));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
        } else {
            txt_mber_name.setText("");
            txt_member_info.setText(getResources().getString(R.string.member_login));
        }
        setBarcode();
    }

    /**
     * Clamps to 1..255 and sets only this window's screenBrightness fraction, leaving the system
     * setting untouched; 204 becomes 204/255 = 0.8 and 300 becomes 1.0.
     */
    private void setBrightness(int brightness) {
        // constrain the value of brightness
        if (brightness < 1)
            brightness = 1;
        else if (brightness > 255)
            brightness = 255;
        this.BackLightValue = brightness / 255.0f;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = BackLightValue;
        getWindow().setAttributes(lp);
    }

    private int getDefaultBrightness() {
        // Returns the system SCREEN_BRIGHTNESS value, or -1 when the setting cannot be read.
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * Copies the verify reply into a new Ecmember and writes it with ecmemberDao.update; each
     * getString key is required, so a missing key throws JSONException, is logged, and skips the
     * whole update.
     */
    private void updateInfoToDB(JSONObject resultObj) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            Ecmember ecmember = new Ecmember();
            ecmember.setMberno(resultObj.getString("mberno"));
            ecmember.setName(resultObj.getString("name"));
            ecmember.setIdno(resultObj.getString("idno"));
            ecmember.setSex(resultObj.getString("sex"));
            ecmember.setPasswd(resultObj.getString("passwd"));
            ecmember.setTelno(resultObj.getString("telno"));
            ecmember.setMobile(resultObj.getString("mobile"));
            ecmember.setYear(resultObj.getString("year"));
            ecmember.setMonth(resultObj.getString("month"));
            ecmember.setDay(resultObj.getString("day"));
            ecmember.setCareer(resultObj.getString("career"));
            ecmember.setEducation(resultObj.getString("education"));
            ecmember.setIncome(resultObj.getString("income"));
            ecmember.setChildren(resultObj.getString("children"));
            ecmember.setEmail1(resultObj.getString("email1"));
            ecmember.setEmail2(resultObj.getString("email2"));
            ecmember.setZipcode(resultObj.getString("zipcode"));
            ecmember.setCity(resultObj.getString("city"));
            ecmember.setArea(resultObj.getString("area"));
            ecmember.setKind(resultObj.getString("kind"));
            ecmember.setAddress(resultObj.getString("address"));
            ecmember.setBabynum(resultObj.getString("babynum"));
            ecmember.setBaby1name(resultObj.getString("baby1name"));
            ecmember.setBaby1year(resultObj.getString("baby1year"));
            ecmember.setBaby1month(resultObj.getString("baby1month"));
            ecmember.setBaby1day(resultObj.getString("baby1day"));
            ecmember.setBaby2name(resultObj.getString("baby2name"));
            ecmember.setBaby2year(resultObj.getString("baby2year"));
            ecmember.setBaby2month(resultObj.getString("baby2month"));
            ecmember.setBaby2day(resultObj.getString("baby2day"));
            ecmember.setBaby3name(resultObj.getString("baby3name"));
            ecmember.setBaby3year(resultObj.getString("baby3year"));
            ecmember.setBaby3month(resultObj.getString("baby3month"));
            ecmember.setBaby3day(resultObj.getString("baby3day"));
            // An empty or literal "null" "datetime" or "datetimeup" stores null instead of parsing.
            // Other text must match "yyyy-MM-dd HH:mm:ss" or a ParseException skips the whole update.
            ecmember.setDatetime(resultObj.getString("datetime").length() == 0 || resultObj.getString("datetime").equalsIgnoreCase("null") ? null : sdf.parse(resultObj.getString("datetime")));
            ecmember.setDatetimeup(resultObj.getString("datetimeup").length() == 0 || resultObj.getString("datetimeup").equalsIgnoreCase("null") ? null : sdf.parse(resultObj.getString("datetimeup")));
            ecmember.setVichy(resultObj.getString("vichy"));
            // bonus is read with getInt, so a value that is not numeric aborts the update the same
            // way.
            ecmember.setBonus(resultObj.getInt("bonus"));
            ecmember.setIsedm(resultObj.getString("isedm"));
            // uid is always written as an empty string instead of coming from the reply.
            ecmember.setUid("");
            ecmember.setEnabled(resultObj.getString("enabled"));
            // A missing "expired" or the text "null" stores null; any other value must parse with
            // the same pattern, and an empty string raises ParseException and skips the update.
            ecmember.setExpired(!resultObj.has("expired") || (resultObj.getString("expired").equalsIgnoreCase("null")) ? null : sdf.parse(resultObj.getString("expired")));
            // These four keys are optional: when absent the field is stored as null instead of
            // failing.
            ecmember.setRemark(!resultObj.has("remark") ? null : resultObj.getString("remark"));
            ecmember.setPhonecode(!resultObj.has("phonecode") ? null : resultObj.getString("phonecode"));
            ecmember.setPromoshop(!resultObj.has("promoshop") ? null : resultObj.getString("promoshop"));
            ecmember.setPos_mberno(resultObj.has("pos_mberno") ? resultObj.getString("pos_mberno") : null);

            ecmemberDao.update(ecmember);
        } catch (JSONException | ParseException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
