/*
 * Shows a loading spinner while fetching a list of Ecmrp records through getTodayEcmrpList each
 * time the fragment starts, and dismisses it when the fetch ends. downloadItems opens a modal
 * dialog on the calling thread, then starts a worker thread that gives itself a Looper, makes the
 * request and blocks in Looper.loop until a callback quits that looper. The dialog is dismissed by
 * either callback, again in the worker's finally block, and in onDestroyView.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.EcmrpVolleyCallback;
import com.eltavo.tintinapp.manager.EcmrpManager;
import com.eltavo.tintinapp.model.Ecmrp;

import java.util.List;

public class EcTakoutShopFragment extends BaseFragment {
    private static final String TAG = "EcTakoutShopFragment";

    private Context ctx;
    private ProgressDialog pDialog;
    private TextView txt_err_msg;
    private ImageView img_noresult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frg_ecmrp, container, false);
        txt_err_msg  = (TextView) view.findViewById(R.id.txt_err_msg);
        img_noresult = (ImageView) view.findViewById(R.id.img_noresult);
        return  view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, " xxx onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen repeats both the request and the dialog.
        downloadItems();
    }

    private void downloadItems(){
        try {
            // A dialog left over from an earlier start is dismissed before a new one replaces it
            // in pDialog.
            if (pDialog != null) {
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);

            final EcmrpManager ecmrpManager = new EcmrpManager();
            pDialog.setMessage("載入兌換品中,請稍後 ...");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so back press or an outside touch cannot close it; only the dismiss
            // calls in this class do.
            pDialog.setCancelable(false);
            pDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // A new thread has no Looper; prepare gives it one, so Looper.loop keeps
                        // the thread alive until a callback calls quit, after which loop returns
                        // and the thread ends.
                        Looper.prepare();
                        final Looper looper = Looper.myLooper();

                        ecmrpManager.getTodayEcmrpList(new EcmrpVolleyCallback() {
                            @Override
                            public void onSuccess(List<Ecmrp> ecmrpList) {
                                // Both outcomes end the same way: the list is not used here, the
                                // dialog closes and the worker's loop is released.
                                pDialog.dismiss();
                                looper.quit();
                            }

                            @Override
                            public void onFailure(String err_msg) {
                                pDialog.dismiss();
                                looper.quit();
                            }


                            @Override
                            public void on404Failure(String err_msg) {
                                this.onFailure(err_msg);
                            }
                        });
                        Looper.loop();
                    }catch(Exception e){
                        String err_msg = e.getMessage() != null ? e.getMessage() : "error";
                        Log.e(TAG, err_msg);
                    }finally {
                        // Runs after loop returns or after an exception, so the dialog closes even
                        // if the request throws before any callback.
                        pDialog.dismiss();
                    }

                }
            }).start();
        }catch(Exception e){
            // Catches failures while building or showing the dialog on the calling thread; in that
            // case the worker thread is never started.
            String err_msg = e.getMessage() != null ? e.getMessage() : "error";
            Log.e(TAG, err_msg);
        }
    }

    public void genRecycleView(){


    }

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
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Only on versions before 23, and only when ctx already holds an Activity, ctx is
            // replaced with the passed activity.
            if(ctx instanceof Activity) {
                ctx = activity;
            }

        }
    }

}
