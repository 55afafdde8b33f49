/*
 * Shows a list of items fetched through EcmrpManager. On each onStart the fragment opens a
 * blocking progress dialog and runs the request on a worker thread that has its own Looper. The
 * callback either fills the RecyclerView or swaps it for an error text and image. The context
 * stored in onAttach is used for the dialog, the toasts and the adapter, so a load needs the
 * fragment to be attached.
 */
package com.eltavo.tintinapp.fragment;

import android.annotation.TargetApi;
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
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.EcmrpAdapter;
import com.eltavo.tintinapp.callback.EcmrpVolleyCallback;
import com.eltavo.tintinapp.manager.EcmrpManager;
import com.eltavo.tintinapp.model.Ecmrp;
import com.eltavo.tintinapp.utility.decorator.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class EcmrpFragment extends BaseFragment {

    private static final String TAG = "EcmrpFragment";

    private TextView txt_err_msg;
    private ImageView img_noresult;

    /**
     * Holds the last successful result; it is replaced as a whole, never appended to, and
     * genRecycleView reads it.
     */
    private List<Ecmrp> ecmrps = new ArrayList<>();

    private RecyclerView ecmrp_recycler_view;

    private EcmrpAdapter adapter;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    private Context ctx;
    /**
     * Shared between the UI thread and the download thread; several paths may dismiss the same
     * dialog.
     */
    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_ecmrp, container, false);

        ecmrp_recycler_view = (RecyclerView) rootView.findViewById(R.id.ecmrp_recycler_view);

        txt_err_msg = (TextView) rootView.findViewById(R.id.txt_err_msg);

        img_noresult = (ImageView) rootView.findViewById(R.id.img_noresult);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, " xxx onActivityCreated");

    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to the fragment fetches the list again.
        downloadItems();

    }

    private void downloadItems() {
        try {
            // Dismisses a dialog left from an earlier start before a new one replaces the
            // reference, so dialogs do not pile up.
            if (pDialog != null) {
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(ctx,
                    R.style.MyAlertDialogStyle);
            final EcmrpManager ecmrpManager = new EcmrpManager();

            pDialog.setMessage("載入兌換品中,請稍後 ...");
            pDialog.setIndeterminate(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user cannot close it; only the dismiss calls in this class remove it.
            pDialog.setCancelable(false);
            pDialog.show();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Gives the worker thread a message queue; Looper.loop below blocks until
                        // a callback calls quit, so the finally block runs only after an outcome
                        // arrives.
                        Looper.prepare();
                        final Looper looper = Looper.myLooper();
                        ecmrpManager.getTodayEcmrpList(new EcmrpVolleyCallback() {

                            @Override
                            public void onSuccess(List<Ecmrp> result) {
                                // Quitting first lets Looper.loop return, and the finally block
                                // then dismisses the dialog. The activity check stops views and
                                // resources being used once the fragment is detached.
                                looper.quit();
                                if (getActivity() == null) return;

                                // Four outcomes: null means a bad format, an empty list means
                                // nothing is available yet, a first element of type Ecmrp means
                                // the list is shown, and anything else is a content error. Only
                                // element 0 is checked.
                                if (result == null) {
                                    Log.e(TAG, "ERROR: RETURN TYPE IS NOT LIST");
                                    Toast.makeText(ctx, "錯誤:回傳格式有誤", Toast.LENGTH_LONG).show();
                                    txt_err_msg.setText("錯誤:回傳格式有誤");
                                    txt_err_msg.setVisibility(View.VISIBLE);
                                    img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                                    img_noresult.setVisibility(View.VISIBLE);
                                    ecmrp_recycler_view.setVisibility(View.GONE);
                                } else if (result.size() == 0) {
                                    Toast.makeText(ctx, "活動即將推出, 敬請期待", Toast.LENGTH_LONG).show();
                                    txt_err_msg.setText("活動即將推出, 敬請期待");
                                    txt_err_msg.setVisibility(View.VISIBLE);
                                    img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.wait));
                                    img_noresult.setVisibility(View.VISIBLE);
                                    ecmrp_recycler_view.setVisibility(View.GONE);
                                } else if (result.get(0) instanceof Ecmrp) {
                                    // Success path: stores the list, hides the error text and
                                    // image, shows the RecyclerView, then rebuilds it from the new
                                    // data.
                                    ecmrps = result;
                                    txt_err_msg.setText("");
                                    txt_err_msg.setVisibility(View.GONE);
                                    img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
                                    img_noresult.setVisibility(View.GONE);
                                    ecmrp_recycler_view.setVisibility(View.VISIBLE);
                                    genRecycleView();
                                } else {
                                    Log.e(TAG, "ERROR: RETURN LIST TYPE IS NOT ECMRP");
                                    Toast.makeText(ctx, "錯誤:內容回傳有誤", Toast.LENGTH_LONG).show();
                                    txt_err_msg.setText("錯誤:內容回傳有誤");
                                    txt_err_msg.setVisibility(View.VISIBLE);
                                    img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                                    img_noresult.setVisibility(View.VISIBLE);
                                    ecmrp_recycler_view.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(String result) {
                                // The finally block dismisses the dialog again after the loop
                                // ends.
                                pDialog.dismiss();
                                looper.quit();
                                if (getActivity() == null) return;

                                Log.e(TAG, "ON FAILURE: " + result);
                                Toast.makeText(ctx, "請啟用網路連線以取得兌換禮品資訊", Toast.LENGTH_LONG).show();
                                txt_err_msg.setText("請啟用網路連線以取得兌換禮品資訊");
                                txt_err_msg.setVisibility(View.VISIBLE);
                                img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                                img_noresult.setVisibility(View.VISIBLE);
                                ecmrp_recycler_view.setVisibility(View.GONE);
                            }

                            @Override
                            public void on404Failure(String result) {
                                // A 404 gets the same message and views as any other failure.
                                onFailure(result);
                            }

                        });

                        Looper.loop();

                    } catch (Exception e) {
                        // Any exception thrown while preparing, sending or looping is only logged,
                        // and the finally block still dismisses the dialog.
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    } finally {
                        pDialog.dismiss();
                    }
                }

            }).start();

        } catch (Exception e) {
            // Catches failures while building the dialog or starting the thread, for example when
            // ctx is null because the fragment is detached.
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    /**
     * Each call makes a new layout manager and adapter from the current ecmrps, so the list shown
     * always matches the last result.
     */
    public void genRecycleView() {
        ecmrp_recycler_view
                .setLayoutManager(new LinearLayoutManager(ctx));

        ecmrp_recycler_view.setHasFixedSize(true);

        // The array is sized to the list, so toArray fills it in place; three items give a
        // three-slot array.
        Ecmrp[] ecmrp_array = new Ecmrp[ecmrps.size()];
        ecmrp_array = ecmrps.toArray(ecmrp_array);
        adapter = new EcmrpAdapter(ecmrp_array, ctx);
        ecmrp_recycler_view.setAdapter(adapter);

        DividerItemDecoration decoration = new DividerItemDecoration(ctx,
                LinearLayoutManager.VERTICAL);
        // The divider is added only once; without this check, each reload would stack another
        // divider between rows.
        if (ecmrp_recycler_view.getItemDecorationCount() == 0) {
            ecmrp_recycler_view.addItemDecoration(decoration);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {

        // The adapter stays null until the first successful load. After that, resuming redraws the
        // rows from the array the adapter already holds.
        if (adapter != null) {
            Log.d(TAG, " REFRESH ADAPTER ");
            adapter.notifyDataSetChanged();
        }

        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Closes a dialog still showing when the view goes away mid-load, so it is not left
        // attached to a finished window.
        if (pDialog != null)
            pDialog.dismiss();

        super.onDestroyView();
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Keeps the context the dialog, toasts and adapter need.
        this.ctx = ctx;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.ctx = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity ctx) {
        super.onAttach(ctx);
        // On API levels below 23 the stored context is replaced only when one is already stored
        // and it is an Activity.
        if (Build.VERSION.SDK_INT < 23) {
            if (this.ctx instanceof Activity) this.ctx = ctx;
        }
    }

}
