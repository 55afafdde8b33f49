/*
 * Shows the outcome of an e-pay trade from the fragment arguments: a success or failure picture
 * and headline, the trade time, and up to three amount rows (cash, pay, bonus). onCreateView
 * copies every argument into a string field and binds the views. onViewCreated then fills the time
 * and amount rows straight away and registers a one-shot layout listener that draws the picture
 * and headline once the image view has been measured. A single int, tmp_amount, is reparsed from
 * amount, payAmount and then redeemAmt or balanceAcctTradeAmount, so each row reads whatever the
 * latest successful parse left in it. At the end of the same try block the stored card info rows
 * and the LAST_SYNC_EPAY_INFO preference are cleared.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.BitmapUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EpayResultFragment extends BaseFragment {

    private static final String TAG = "EpayResultFragment";

    private View view;
    private EpayManager epayManager;
    /**
     * Set in onAttach and cleared in onDetach; onCreate and onViewCreated both build objects from
     * it, so they rely on the fragment being attached.
     */
    private Context ctx;
    private TextView txt_epay_result, txt_epay_result_time, txt_epay_result_note, txt_epay_result_cash, txt_epay_result_pay, txt_epay_result_bonus, txt_epay_result_cash_label, txt_epay_result_pay_label, txt_epay_result_bonus_label;
    private ImageView img_epay_barcode_result;
    /**
     * Holds the decoded result picture so onDestroyView can recycle its pixel memory.
     */
    private Bitmap bitmap;

    private ProgressDialog pDialog;
    private EcmemberDao ecmemberDao;

    /**
     * Filled from the fragment arguments in onCreateView; with arguments present each key defaults
     * to the empty string, and the view code later calls equals and isEmpty on these fields
     * directly.
     */
    private String result_code, tradedate, tradetime, amount, payAmount, pay_flag, result_msg, tradetype, balanceAcctTradeAmount, redeemAmt;
    private SessionManager session;

    /**
     * Either code counts as success; the headline, the cash row, the pay row and the bonus row
     * each test result_code against both.
     */
    private static final String DEFAULT_SUCCESS_ECHEALTH_CODE = "0000";
    private static final String DEFAULT_SUCCESS_CODE = "00";

    public static EpayResultFragment newInstance() {
        EpayResultFragment fragment = new EpayResultFragment();
        return fragment;
    }

    public EpayResultFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ctx is already set here because onAttach runs before onCreate.
        session = new SessionManager(ctx);
        ecmemberDao = new EcmemberDao(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The "type" key is read into pay_flag, which later picks between the "H" and "P" layouts
        // of the amount rows.
        if (getArguments() != null) {
            result_code = getArguments().getString("result_code", "");
            result_msg = getArguments().getString("result_msg", "");
            tradedate = getArguments().getString("tradedate", "");
            tradetime = getArguments().getString("tradetime", "");
            amount = getArguments().getString("amount", "");
            payAmount = getArguments().getString("payAmount", "");
            redeemAmt = getArguments().getString("redeemAmt", "");
            tradetype = getArguments().getString("tradetype", "");
            pay_flag = getArguments().getString("type", "");
            balanceAcctTradeAmount = getArguments().getString("balanceAcctTradeAmount", "");

        }

        Log.d(TAG, " =============================== ");
        Log.d(TAG, "RESULT_CODE: " + result_code);
        Log.d(TAG, "RESULT_MSG: " + result_msg);
        Log.d(TAG, "TRADEDATE: " + tradedate);
        Log.d(TAG, "TRADETIME: " + tradetime);
        Log.d(TAG, "AMOUNT: " + amount);
        Log.d(TAG, "PAYAMOUNT: " + payAmount);
        Log.d(TAG, "REDEEMAMT: " + redeemAmt);
        Log.d(TAG, "BALANCEACCTRADEAMOUNT: " + balanceAcctTradeAmount);
        Log.d(TAG, "TYPE: " + pay_flag);
        Log.d(TAG, "TRADETYPE: " + tradetype);
        Log.d(TAG, " =============================== ");

        // Only the view references are bound here; filling them waits for onViewCreated, and the
        // picture waits for the first layout pass.
        view = inflater.inflate(R.layout.frg_epay_barcode_result, container, false);
        txt_epay_result = view.findViewById(R.id.txt_epay_result);
        txt_epay_result_time = view.findViewById(R.id.txt_epay_result_time);
        txt_epay_result_cash_label = view.findViewById(R.id.txt_epay_result_cash_label);
        txt_epay_result_cash = view.findViewById(R.id.txt_epay_result_cash);
        txt_epay_result_pay_label = view.findViewById(R.id.txt_epay_result_pay_label);
        txt_epay_result_pay = view.findViewById(R.id.txt_epay_result_pay);
        txt_epay_result_bonus_label = view.findViewById(R.id.txt_epay_result_bonus_label);
        txt_epay_result_bonus = view.findViewById(R.id.txt_epay_result_bonus);
        txt_epay_result_note = view.findViewById(R.id.txt_epay_result_note);
        img_epay_barcode_result = view.findViewById(R.id.img_epay_barcode_result);

        return view;
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is registered first, but its body runs only after layout, so the time and
        // amount code below it has already run by then.
        if (view != null) {
            try {
                ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Removing the listener on its first call makes the picture and headline
                        // render once, even though global layout fires again on later layout
                        // changes.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // These sizes are only non-zero after layout; they are the target size for
                        // sampling the drawable down, which is why the decode happens inside the
                        // listener.
                        final int width = img_epay_barcode_result.getWidth();
                        final int height = img_epay_barcode_result.getHeight();

                        if (result_code.equals(DEFAULT_SUCCESS_CODE) || result_code.equals(DEFAULT_SUCCESS_ECHEALTH_CODE)) {
                            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.epay_success, width, height);
                            img_epay_barcode_result.setImageBitmap(bitmap);

                            // tradetype "P" gives a deduction headline, "S" a top-up headline,
                            // anything else a generic transaction headline; the failure branch
                            // uses the same three-way split.
                            if (tradetype.equals("P")) {
                                txt_epay_result.setText("扣款成功");
                            } else if (tradetype.equals("S")) {
                                txt_epay_result.setText("儲值成功");
                            } else {
                                txt_epay_result.setText("交易成功");
                            }

                            txt_epay_result.setTextColor(getResources().getColor(R.color.md_green_400));
                            txt_epay_result_note.setText("");

                        } else {
                            bitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.epay_failed, width, height);
                            img_epay_barcode_result.setImageBitmap(bitmap);

                            if (tradetype.equals("P")) {
                                txt_epay_result.setText("扣款失敗");
                            } else if (tradetype.equals("S")) {
                                txt_epay_result.setText("儲值失敗");
                            } else {
                                txt_epay_result.setText("交易失敗");
                            }

                            txt_epay_result.setTextColor(getResources().getColor(R.color.md_red_400));

                            // A null or empty result_msg falls back to the default note string
                            // resource, so the failure note is never left blank.
                            if (result_msg != null) {
                                if (!result_msg.isEmpty()) {
                                    txt_epay_result_note.setText(result_msg);
                                } else {
                                    txt_epay_result_note.setText(getResources().getString(R.string.txt_epay_result_default_note));
                                }
                            } else {
                                txt_epay_result_note.setText(getResources().getString(R.string.txt_epay_result_default_note));
                            }
                        }
                    }
                });

                // tradedate and tradetime are joined and parsed as yyyyMMddHHmmss, so they must be
                // an 8-digit date followed by a 6-digit time; the result is reshown as yyyy-MM-dd
                // HH:mm.
                String show_tradedate = tradedate + tradetime;
                String fmt_tradedate = "";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN);
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN);
                try {
                    // When both parts are empty the current time is shown; when parsing fails the
                    // catch leaves fmt_tradedate empty and the time row stays blank.
                    if (show_tradedate.isEmpty()) {
                        fmt_tradedate = sdf2.format(new Date());
                    } else {
                        fmt_tradedate = sdf2.format(sdf.parse(show_tradedate));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                }

                // Symbols are fixed to ',' and '.' so output does not follow the device locale;
                // for example 12345 formats as "$ 12,345".
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setGroupingSeparator(',');
                symbols.setDecimalSeparator('.');
                DecimalFormat df = new DecimalFormat("$ ###,###,###,###", symbols);

                txt_epay_result_time.setText(fmt_tradedate);

                String tmp_epay_result_cash = "";
                String tmp_epay_result_pay = "";
                // when the bonus label does not match the pay flag, the most recently formatted text is shown
                String tmp_epay_result_bonus = "";

                // -1 marks "no amount": if amount is empty or not an integer it stays -1 and the
                // cash row is hidden.
                int tmp_amount = -1;
                try {
                    if (amount != null && !amount.isEmpty()) {
                        tmp_amount = Integer.parseInt(amount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                }

                // The cash row shows only for a successful trade with a positive amount; otherwise
                // both label and value are set INVISIBLE, which keeps their layout space.
                if (result_code.equals(DEFAULT_SUCCESS_CODE) || result_code.equals(DEFAULT_SUCCESS_ECHEALTH_CODE)) {
                    if (tmp_amount > 0) {
                        try {
                            tmp_epay_result_cash = df.format(tmp_amount);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "TMP AMOUNT: " + tmp_amount);
                            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                        }
                        txt_epay_result_cash.setText(tmp_epay_result_cash);
                        txt_epay_result_cash_label.setVisibility(View.VISIBLE);
                        txt_epay_result_cash.setVisibility(View.VISIBLE);
                        // Seeds the bonus text with the cash string; the pay and bonus branches
                        // below may overwrite it.
                        tmp_epay_result_bonus = tmp_epay_result_cash;
                    } else {
                        txt_epay_result_cash_label.setVisibility(View.INVISIBLE);
                        txt_epay_result_cash.setVisibility(View.INVISIBLE);
                    }
                } else {
                    txt_epay_result_cash_label.setVisibility(View.INVISIBLE);
                    txt_epay_result_cash.setVisibility(View.INVISIBLE);
                }

                // If payAmount is empty or fails to parse, tmp_amount keeps the value parsed from
                // amount, so the pay row then shows that figure.
                if (payAmount != null && !payAmount.isEmpty()) {
                    try {
                        tmp_amount = Integer.parseInt(payAmount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    }
                }

                Log.d(TAG, " xxxxx pay_flag: " + pay_flag);
                // Only "H" (account balance) and "P" (transaction amount) relabel the cash row;
                // any other flag leaves the layout's label text.
                if (pay_flag.equals("H")) {
                    txt_epay_result_cash_label.setText("帳戶餘額: ");
                } else if (pay_flag.equals("P")) {
                    txt_epay_result_cash_label.setText("交易金額: ");
                }

                // With pay_flag neither "P" nor "H" on a successful trade, no branch here touches
                // the pay row, so it keeps the visibility set in the layout.
                if (result_code.equals(DEFAULT_SUCCESS_CODE) || result_code.equals(DEFAULT_SUCCESS_ECHEALTH_CODE)) {
                    if (tmp_amount > 0) {
                        if (pay_flag.equals("P")) {
                            tmp_epay_result_pay = df.format(tmp_amount);
                            tmp_epay_result_bonus = tmp_epay_result_pay;
                            txt_epay_result_pay_label.setText("支付金額:");
                            txt_epay_result_pay.setText(tmp_epay_result_pay);
                            txt_epay_result_pay_label.setVisibility(View.VISIBLE);
                            txt_epay_result_pay.setVisibility(View.VISIBLE);
                        } else if (pay_flag.equals("H")) {
                            // Under "H", tradetype "P" labels the row as a payment amount and "S"
                            // as a top-up amount; any other tradetype hides the row.
                            if (tradetype.equals("P")) {
                                tmp_epay_result_pay = df.format(tmp_amount);
                                tmp_epay_result_bonus = tmp_epay_result_pay;
                                txt_epay_result_pay_label.setText("支付金額:");
                                txt_epay_result_pay.setText(tmp_epay_result_pay);
                                txt_epay_result_pay_label.setVisibility(View.VISIBLE);
                                txt_epay_result_pay.setVisibility(View.VISIBLE);
                            } else if (tradetype.equals("S")) {
                                tmp_epay_result_pay = df.format(tmp_amount);
                                tmp_epay_result_bonus = tmp_epay_result_pay;
                                txt_epay_result_pay_label.setText("儲值金額:");
                                txt_epay_result_pay.setText(tmp_epay_result_pay);
                                txt_epay_result_pay_label.setVisibility(View.VISIBLE);
                                txt_epay_result_pay.setVisibility(View.VISIBLE);
                            } else {
                                txt_epay_result_pay_label.setVisibility(View.INVISIBLE);
                                txt_epay_result_pay.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        txt_epay_result_pay_label.setVisibility(View.INVISIBLE);
                        txt_epay_result_pay.setVisibility(View.INVISIBLE);
                    }
                } else {
                    txt_epay_result_pay_label.setVisibility(View.INVISIBLE);
                    txt_epay_result_pay.setVisibility(View.INVISIBLE);
                }


                // redeemAmt is checked first, so balanceAcctTradeAmount is used only when
                // redeemAmt is empty.
                if (result_code.equals(DEFAULT_SUCCESS_CODE) || result_code.equals(DEFAULT_SUCCESS_ECHEALTH_CODE)) {
                    if (!redeemAmt.isEmpty()) {
                        try {
                            // A failed parse leaves tmp_amount at the last value from amount or
                            // payAmount, and that value then decides whether the bonus row shows.
                            tmp_amount = Integer.parseInt(redeemAmt);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                        }
                        if (tmp_amount > 0) {
                            if (pay_flag.equals("P")) {
                                // Only pay_flag "P" gets the credit-card bonus redemption wording;
                                // for other flags the row shows the cash or pay string carried in
                                // tmp_epay_result_bonus.
                                tmp_epay_result_bonus = "信用卡紅利折抵: " + df.format(tmp_amount);
                            }
                            txt_epay_result_bonus.setText(tmp_epay_result_bonus);
                            txt_epay_result_bonus_label.setVisibility(View.VISIBLE);
                            txt_epay_result_bonus.setVisibility(View.VISIBLE);
                        } else {
                            txt_epay_result_bonus_label.setVisibility(View.INVISIBLE);
                            txt_epay_result_bonus.setVisibility(View.INVISIBLE);
                        }
                    } else if (!balanceAcctTradeAmount.isEmpty()) {
                        // Same pattern as the redeemAmt branch: a parse failure keeps the previous
                        // tmp_amount, and only a positive value shows the row.
                        try {
                            tmp_amount = Integer.parseInt(balanceAcctTradeAmount);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                        }
                        if (tmp_amount > 0) {
                            // The stored-value bonus redemption wording is used only with pay_flag
                            // "H"; other flags fall back to the carried text.
                            if (pay_flag.equals("H")) {
                                tmp_epay_result_bonus = "健康儲金紅利折抵: " + df.format(tmp_amount);
                            }
                            txt_epay_result_bonus.setText(tmp_epay_result_bonus);
                            txt_epay_result_bonus_label.setVisibility(View.VISIBLE);
                            txt_epay_result_bonus.setVisibility(View.VISIBLE);
                        } else {
                            txt_epay_result_bonus_label.setVisibility(View.INVISIBLE);
                            txt_epay_result_bonus.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Covers the case where neither field was given, since the branches above then
                    // set no visibility on the bonus row.
                    if (balanceAcctTradeAmount.isEmpty() && redeemAmt.isEmpty() ) {
                        txt_epay_result_bonus_label.setVisibility(View.INVISIBLE);
                        txt_epay_result_bonus.setVisibility(View.INVISIBLE);
                    }
                } else {
                    txt_epay_result_bonus_label.setVisibility(View.INVISIBLE);
                    txt_epay_result_bonus.setVisibility(View.INVISIBLE);
                }

                // This clean-up runs on every view creation whatever result_code is, but is
                // skipped if anything above throws, because it sits in the same try block.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

                //delete epay card num in sqlite
                EpaycardinfoDao epaycardinfoDao = new EpaycardinfoDao(ctx);
                epaycardinfoDao.deleteAll();
                //delete LAST_SYNC_EPAY_INFO in shared preference
                sharedPreferences.edit().remove("LAST_SYNC_EPAY_INFO").apply();

            } catch (Exception e) {
                // Any exception here stops the remaining steps, so rows set before it keep their
                // values and later rows keep their layout defaults.
                e.printStackTrace();
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onPause() {
        // Dismissed before super.onPause so no dialog window stays attached while the fragment is
        // paused.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Recycling frees the decoded pixels once the image view goes away; nulling the field
        // keeps a second call from touching a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        if (pDialog != null) {
            pDialog.dismiss();
        }

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context ct) {
        super.onAttach(ct);
        // Runs before onCreate, which passes ctx to SessionManager and EcmemberDao.
        ctx = ct;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to its host after detaching.
        ctx = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This deprecated overload replaces ctx with the activity argument only below API 23, and
        // only when ctx already holds an Activity.
        if (Build.VERSION.SDK_INT < 23 && ctx instanceof Activity) {
            ctx = activity;
        }
    }
}
