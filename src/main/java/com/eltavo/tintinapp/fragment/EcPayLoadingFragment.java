/*
 * Runs a two-step payment for a logged-in member. It first asks EpayManager to authorize a charge
 * against a card token for the items passed in the arguments. Once that succeeds, it asks
 * EchealthManager to store the value, using the trade number, card token and amounts the
 * authorization returned. Arguments are read in onCreateView, the member number is looked up in
 * onActivityCreated, and the authorization starts from there. The authorization callback writes
 * its results into fields and posts a message to handler, which calls the storing step, so the
 * fields are set before they are read. Each outcome, success or error, is handed to the hosting
 * EpayBarcodeActivity to switch screens, and nothing is switched when the fragment is not attached
 * to one.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavo.library.avi.AVLoadingIndicatorView;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.activity.EpayBarcodeActivity;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.EchealthManager;
import com.eltavo.tintinapp.manager.EpayManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.utility.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcPayLoadingFragment extends BaseFragment {
    private static  final String TAG = EcPayLoadingFragment.class.getSimpleName();
    /**
     * Message code that handler answers by starting the storing step; no other value is acted on.
     */
    private static final int DO_EC_ACC_STORE = 1;

    private View view;
    private Context ctx;
    private SessionManager session;
    private EcmemberDao ecmemberDao;
    /**
     * Member number from the local member table; it stays null until onActivityCreated, then is
     * empty when no member is logged in.
     */
    private String mymberno;
    private ProgressDialog pDialog;
    private TextView txt_epay_label,txt_epay_note;
    private AVLoadingIndicatorView mkloader;

    /**
     * item holds the purchased items as JSON array text from the arguments; the empty strings here
     * are what the service calls receive if no argument or response field fills them.
     */
    private String item ="";
    private String pkCardToken = "";
    /**
     * Filled from the authorization response in doEcAuth and passed on to the storing call; a
     * field missing from the response stays an empty string.
     */
    private String tradeamount = "";
    private String payamount = "";
    private String ori_tradeno = "";
    private String cardtoken = "";
    private String ecpoint = "";


    /**
     * Remaining amount and bonus from the arguments; they stay null when no arguments were given,
     * since only the argument branch assigns them.
     */
    private String remainamount_str;
    private String remainbonus_str;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ctx is set in onAttach, which the framework runs before onCreate, so the session and
        // member table are built on the attached context.
        session=new SessionManager(ctx);
        ecmemberDao = new EcmemberDao(ctx);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Missing keys fall back to empty strings; without arguments item stays empty, and
        // doEcAuth later fails to parse it as a JSON array and stops.
        if(getArguments() !=null){
            pkCardToken = getArguments().getString("token","");
            item = getArguments().getString("item", "");
            remainamount_str = getArguments().getString("amount", "");
            remainbonus_str = getArguments().getString("bonus", "");

        }else{
            Log.w(TAG, "getArguments() is null");
        }

        view = inflater.inflate(R.layout.frg_ecpay_loading, container, false);
        txt_epay_label = (TextView)view.findViewById(R.id.txt_ecpay_label);
        txt_epay_note = (TextView)view.findViewById(R.id.txt_ecpay_note);
        mkloader = view.findViewById(R.id.mkloader);


        return  view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        mymberno = checkIsLogin();

        // An empty member number means no session or a failed lookup; the toast asks the user to
        // log in and the host activity is closed, so no payment starts.
        if (mymberno.isEmpty()) {
            Toast.makeText(ctx, "請先登入會員", Toast.LENGTH_LONG).show();

            if(getActivity() !=null) {
                getActivity().finish();
            }
        } else {
            doEcAuth(); // 權限檢核 取得 tradeno
        }
    }

    /**
     * Returns the stored member's number when the session reports a login, or an empty string
     * otherwise; an exception from the lookup is logged and also yields an empty string.
     */
    private String checkIsLogin(){
        String result = "";

        if(session.isLoggedIn()){
            try{
                result = ecmemberDao.getAllEcmember().getMberno();
            }catch(Exception e){
                String err_msg = e.getMessage() !=null ? e.getMessage() : "error";
                Log.e(TAG, err_msg);
            }
        }

        return result;
    }

    /**
     * Second step, reached only through handler after a successful authorization: it shows
     * progress text, then sends the stored amounts, points and remaining balances with the given
     * trade number and card token. Both callbacks treat a JSON body as a result for the host's
     * health-account screen and anything else as error 9999.
     */
    private void doEcAccStore(String tradeNo, String card_token){
        txt_epay_label.setText("扣款成功, 儲值進行中");
        txt_epay_note.setText("請勿關閉頁面");

        EchealthManager echealthManager = new EchealthManager(ctx);

        echealthManager.ecAccStore(
                mymberno,
                tradeamount,
                payamount,
                ecpoint,
                tradeNo,
                card_token,
                remainamount_str,
                remainbonus_str,

                new VolleyCallback() {

                    @Override
                    public void onSuccess(Object o) {
                        String result = o.toString();
                        Log.d(TAG, "1 xxxxx RESULT: " + result);
                        try {

                            // A JSON reply goes to the host as the store result; a non-JSON reply
                            // is reported as a timeout with the current local date and time.
                            if(Utility.isJSONValid(result)) {
                                org.json.JSONObject jsobj = new org.json.JSONObject(result);
                                // getActivity() is null after detach, and instanceof is then
                                // false, so a reply arriving late changes no screen.
                                if(getActivity() instanceof EpayBarcodeActivity){
                                    ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_echealth(jsobj);
                                }
                            }else {
                                Calendar c = Calendar.getInstance();
                                // yyyyMMdd gives eight digits and HHmmss six on a 24-hour clock,
                                // so 14:05:09 becomes 140509; the host receives both strings with
                                // the code and message.
                                SimpleDateFormat dateFormat_index = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                                SimpleDateFormat timeFormat_index = new SimpleDateFormat("HHmmss", Locale.TAIWAN);
                                String aptdate   = dateFormat_index.format(c.getTime());
                                String apttime   = timeFormat_index.format(c.getTime());
                                if(getActivity() instanceof EpayBarcodeActivity){
                                    ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_epay_err("9999", "連線逾時 請重新操作", aptdate, apttime);
                                }
                            }
                        }catch (org.json.JSONException e) {
                            // Reached when the reply passes the validity check but cannot be built
                            // as a JSONObject; the failure is shown on this screen and then
                            // reported to the host as error 9999.
                            e.printStackTrace();
                            txt_epay_label.setText("儲值失敗");
                            txt_epay_note.setText("回傳資料格式非JSON");
                            Log.e(TAG , "ON FAILURE: " + result);
                            Toast.makeText(ctx, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();

                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat dateFormat_index = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                            SimpleDateFormat timeFormat_index = new SimpleDateFormat("HHmmss", Locale.TAIWAN);
                            String aptdate   = dateFormat_index.format(c.getTime());
                            String apttime   = timeFormat_index.format(c.getTime());
                            if(getActivity() instanceof EpayBarcodeActivity){
                                ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_epay_err("9999", "回傳資料格式非JSON", aptdate, apttime);
                            }
                        }

                    }

                    @Override
                    public void onFailure(String err_msg) {
                        String result = err_msg;
                        try {

                            // Failure bodies are handled like success bodies: a JSON error reply
                            // still goes to the health-account screen, and the host interprets it.
                            if(Utility.isJSONValid(result)) {
                                org.json.JSONObject jsobj = new org.json.JSONObject(result);
                                if(getActivity() instanceof EpayBarcodeActivity){
                                    ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_echealth(jsobj);
                                }
                            }else {
                                Calendar c = Calendar.getInstance();
                                SimpleDateFormat dateFormat_index = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                                SimpleDateFormat timeFormat_index = new SimpleDateFormat("HHmmss", Locale.TAIWAN);
                                String aptdate   = dateFormat_index.format(c.getTime());
                                String apttime   = timeFormat_index.format(c.getTime());
                                if(getActivity() instanceof EpayBarcodeActivity){
                                    ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_epay_err("9999", "連線逾時 請重新操作", aptdate, apttime);
                                }
                            }
                        }catch (org.json.JSONException e) {
                            e.printStackTrace();
                            txt_epay_label.setText("儲值失敗");
                            txt_epay_note.setText("回傳資料格式非JSON");
                            Log.e(TAG , "ON FAILURE: " + result);
                            Toast.makeText(ctx, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();

                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat dateFormat_index = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                            SimpleDateFormat timeFormat_index = new SimpleDateFormat("HHmmss", Locale.TAIWAN);
                            String aptdate   = dateFormat_index.format(c.getTime());
                            String apttime   = timeFormat_index.format(c.getTime());
                            if(getActivity() instanceof EpayBarcodeActivity){
                                ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_epay_err("9999", "回傳資料格式非JSON", aptdate, apttime);
                            }
                        }

                    }

                    @Override
                    public void on404Failure(String err_msg) {
                        // A 404 is handled exactly like any other failure of this call.
                        this.onFailure(err_msg);
                    }
                });
    }

    /**
     * First step: parses item as a JSON array and requests authorization with the member number
     * and card token. If item is not a valid array, the error is only logged and the method
     * returns, so no request is sent and the progress text stays on screen.
     */
    private void doEcAuth(){
        txt_epay_label.setText("丁丁PAY授權交易進行中");
        txt_epay_note.setText("請勿關閉頁面");

        EpayManager epayManager = new EpayManager(ctx);
        JSONArray ecitem;
        try {
            Log.d(TAG, "ITEM: "+ item);
            ecitem = new JSONArray(item);
        } catch (JSONException e) {
            String err_msg = e.getMessage() != null ? e.getMessage() : "error";
            Log.e(TAG, err_msg);
            return;
        }
        epayManager.ecPayAuth(mymberno, pkCardToken, ecitem, new VolleyCallback() {

            @Override
            public void onSuccess(Object o) {
                String result = o.toString();
                Log.d(TAG, "2 xxxxx RESULT: " + result);
                try {

                    if(Utility.isJSONValid(result)) {
                        org.json.JSONObject jsobj = new org.json.JSONObject(result);
                        Log.d(TAG, "SUCCESS EPAY ECAUTH");
                        // Each field is taken only when present, so a reply without ecpoint, for
                        // example, sends an empty string to the storing call.
                        tradeamount = jsobj.has("tradeamount") ? jsobj.getString("tradeamount") : "";
                        payamount = jsobj.has("payamount") ? jsobj.getString("payamount") : "";
                        ori_tradeno = jsobj.has("tradeno") ? jsobj.getString("tradeno") : "";
                        cardtoken = jsobj.has("cardtoken") ? jsobj.getString("cardtoken") : "";
                        ecpoint = jsobj.has("ecpoint") ? jsobj.getString("ecpoint") : "";

                        // 再去呼叫儲值的api
                        Message msg = new Message();
                        // Storing goes through handler rather than a direct call; all the fields
                        // above are assigned first, and handleMessage reads them when the message
                        // is processed.
                        msg.what = DO_EC_ACC_STORE;
                        handler.sendMessage(msg);
                    }else {
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat dateFormat_index = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                        SimpleDateFormat timeFormat_index = new SimpleDateFormat("HHmmss", Locale.TAIWAN);
                        String aptdate   = dateFormat_index.format(c.getTime());
                        String apttime   = timeFormat_index.format(c.getTime());
                        if(getActivity() instanceof EpayBarcodeActivity){
                            ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_epay_err("9999", "連線逾時 請重新操作", aptdate, apttime);
                        }
                    }
                }catch (JSONException e) {
                    Log.e(TAG , "4 ON FAILURE: " + result);
                    Toast.makeText(ctx, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat dateFormat_index = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                    SimpleDateFormat timeFormat_index = new SimpleDateFormat("HHmmss", Locale.TAIWAN);
                    String aptdate   = dateFormat_index.format(c.getTime());
                    String apttime   = timeFormat_index.format(c.getTime());
                    if(getActivity() instanceof EpayBarcodeActivity){
                        ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_epay_err("9999", "回傳資料格式非JSON", aptdate, apttime);
                    }
                }

            }

            @Override
            public void onFailure(String err_msg) {
                String result = err_msg;
                try {

                    // Unlike the storing step, a JSON error reply here is passed to the host's
                    // epay screen rather than the health-account one.
                    if(Utility.isJSONValid(result)) {
                        org.json.JSONObject jsobj = new org.json.JSONObject(result);
                        if(getActivity() instanceof EpayBarcodeActivity){
                            ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_epay(jsobj);
                        }
                    }else {
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat dateFormat_index = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                        SimpleDateFormat timeFormat_index = new SimpleDateFormat("HHmmss", Locale.TAIWAN);
                        String aptdate   = dateFormat_index.format(c.getTime());
                        String apttime   = timeFormat_index.format(c.getTime());
                        if(getActivity() instanceof EpayBarcodeActivity){
                            ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_epay_err("9999", "連線逾時 請重新操作", aptdate, apttime);
                        }
                    }
                }catch (org.json.JSONException e) {
                    e.printStackTrace();
                    txt_epay_label.setText("授權交易失敗");
                    txt_epay_note.setText("回傳資料格式非JSON");
                    Log.e(TAG , "3 ON FAILURE: " + result);
                    Toast.makeText(ctx, "回傳資料格式非JSON", Toast.LENGTH_LONG).show();
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat dateFormat_index = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
                    SimpleDateFormat timeFormat_index = new SimpleDateFormat("HHmmss", Locale.TAIWAN);
                    String aptdate   = dateFormat_index.format(c.getTime());
                    String apttime   = timeFormat_index.format(c.getTime());
                    if(getActivity() instanceof EpayBarcodeActivity){
                        ((EpayBarcodeActivity) getActivity()).switchToEcpayContent_epay_err("9999", "回傳資料格式非JSON", aptdate, apttime);
                    }
                }

            }

            @Override
            public void on404Failure(String err_msg) {
                this.onFailure(err_msg);
            }
        });
    }

    /**
     * Created with the Looper of the thread that constructs the fragment, so doEcAccStore, which
     * updates TextViews, runs from that thread's message queue.
     */
    private final  Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == DO_EC_ACC_STORE){
                doEcAccStore(ori_tradeno, cardtoken);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        if(pDialog !=null){
            pDialog.dismiss();
        }
        super.onDestroyView();
    }

    /** for API-23 以上 會呼叫這個 **/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the attached context for toasts and the service managers; onDetach sets it back to
        // null.
        ctx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ctx = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only on versions before 23, and only when ctx already holds an Activity, ctx is replaced
        // with the passed activity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(ctx instanceof Activity) {
                ctx = activity;
            }

        }
    }
}
