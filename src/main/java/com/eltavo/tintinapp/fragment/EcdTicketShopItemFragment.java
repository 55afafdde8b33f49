/*
 * Loads the list of shop items and shows it in a RecyclerView, or an empty or error panel in its
 * place. Each onStart calls downloadItems, which shows a spinner, asks EcdTicketManager for the
 * list without any member number and, in the callback, either builds the adapter through
 * genRecycleView or shows the message and image. The views found in onCreateView and the Context
 * kept from onAttach are shared by every step, so loading relies on both having run.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.EcdTicketShopItemAdapter;
import com.eltavo.tintinapp.callback.JSONVolleyCallback;
import com.eltavo.tintinapp.manager.EcdTicketManager;
import com.eltavo.tintinapp.model.EcdTicketShopItem;
import com.eltavo.tintinapp.utility.decorator.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EcdTicketShopItemFragment extends BaseFragment {
    private static final String TAG = "EcdTicketShopItemFragment";

    /**
     * Context saved in onAttach and cleared in onDetach; the dialog, layout manager, adapter and
     * dividers are built from it.
     */
    private Context ctx;
    private RecyclerView ecdt_recycler_view;
    private TextView txt_err_msg;
    private ImageView img_noresult;
    
    /**
     * Replaced by each successful parse, then copied into an array for a new adapter.
     */
    private List<EcdTicketShopItem> ecdTicketShopItems = new ArrayList<>();
    private ProgressDialog pDialog;
    private EcdTicketShopItemAdapter adapter;

    public EcdTicketShopItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frg_ecdticket_shopitem_list, container, false);
        ecdt_recycler_view = (RecyclerView) rootView.findViewById(R.id.ecdt_recycler_view);
        txt_err_msg = (TextView) rootView.findViewById(R.id.txt_err_msg);
        img_noresult = (ImageView) rootView.findViewById(R.id.img_noresult);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Load Ecdt items
        downloadItems();
    }
    
    private void downloadItems() {
        // Dismissing a dialog left from an earlier load keeps a single spinner showing when loads
        // overlap.
        if (pDialog != null) {
            pDialog.dismiss();
        }
        pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);
        final EcdTicketManager ecdTicketManager = new EcdTicketManager();
        // Captured once so the callback uses the activity the request began with; it can be null
        // when the fragment is detached.
        final Activity activity = getActivity();
        pDialog.setMessage("\u8f09\u5165\u5bc4\u5eab\u8ca9\u552e\u5546\u54c1\u4e2d, \u8acb\u7a0d\u5f8c ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(true);
        pDialog.show();

        ecdTicketManager.getShopItemList(new JSONVolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }

                try {
                    // A throw from parsing or from the view updates goes to the catch below and
                    // shows the load-failed panel.
                    ecdTicketShopItems = ecdTicketManager.parseJSONToShopItem(result);
                    if (ecdTicketShopItems.isEmpty()) {
                        if (activity != null) {
                            // The empty-list panel is posted through runOnUiThread so its view
                            // changes run on the main thread; it is skipped when the activity
                            // reference is null.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "\u76ee\u524d\u7121\u5bc4\u5eab\u8ca9\u552e\u5546\u54c1", Toast.LENGTH_LONG).show();
                                    txt_err_msg.setText("\u76ee\u524d\u7121\u5bc4\u5eab\u8ca9\u552e\u5546\u54c1");
                                    img_noresult.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.oops, null));
                                    txt_err_msg.setVisibility(View.VISIBLE);
                                    img_noresult.setVisibility(View.VISIBLE);
                                    ecdt_recycler_view.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    else {
                        genRecycleView();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    Toast.makeText(activity, "\u8f09\u5165\u5bc4\u5eab\u8ca9\u552e\u5546\u54c1\u8cc7\u8a0a\u5931\u6557, \u8acb\u806f\u7d61\u7cfb\u7d71\u7ba1\u7406\u54e1", Toast.LENGTH_LONG).show();
                    txt_err_msg.setText("\u8f09\u5165\u5bc4\u5eab\u8ca9\u552e\u5546\u54c1\u8cc7\u8a0a\u5931\u6557, \u8acb\u806f\u7d61\u7cfb\u7d71\u7ba1\u7406\u54e1");
                    img_noresult.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.oops, null));
                    txt_err_msg.setVisibility(View.VISIBLE);
                    img_noresult.setVisibility(View.VISIBLE);
                    ecdt_recycler_view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String result) {
                // A failure shows the callback's message text as given, with the image the view
                // already holds, and no toast.
                if(pDialog != null) pDialog.dismiss();
                img_noresult.setVisibility(View.VISIBLE);
                txt_err_msg.setText(result);
                txt_err_msg.setVisibility(View.VISIBLE);
                ecdt_recycler_view.setVisibility(View.GONE);
            }

            @Override
            public void on404Failure(String result) {
                // this is the anonymous callback, so a 404 shows the same panel as any other
                // failure.
                this.onFailure(result);
            }
        });
    }

    // Create Recycle View 
    public void genRecycleView() {
        // A new layout manager and adapter are created on every successful load, so the list is
        // rebuilt rather than updated in place.
        ecdt_recycler_view.setLayoutManager(new LinearLayoutManager(ctx));
        ecdt_recycler_view.setHasFixedSize(true);
        // Array sized to the list so toArray fills it directly; for example 5 items give a
        // length-5 array.
        EcdTicketShopItem[] items = new EcdTicketShopItem[ecdTicketShopItems.size()];
        ecdTicketShopItems.toArray(items);
        adapter = new EcdTicketShopItemAdapter(items, ctx);
        ecdt_recycler_view.setAdapter(adapter);
        // The list is shown and the panel hidden after the adapter is set, which also clears a
        // panel left by an earlier empty or failed load.
        ecdt_recycler_view.setVisibility(View.VISIBLE);
        txt_err_msg.setVisibility(View.GONE);
        img_noresult.setVisibility(View.GONE);
        
        // seperate line
        if (ecdt_recycler_view.getItemDecorationCount() == 0) {
            // Guarded by the count check because this method runs after every successful load;
            // otherwise dividers would stack on each reload.
            ecdt_recycler_view.addItemDecoration(new DividerItemDecoration(ctx, LinearLayoutManager.VERTICAL));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs before super.onResume and only rebinds the current adapter's rows; no new data is
        // fetched here.
        if(adapter != null) {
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
        // Dismissing the dialog with the view keeps it from outliving the layout it was shown
        // over.
        if(pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreateView and every load step read this; the fragment lifecycle runs onAttach first.
        ctx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ctx = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only before M, and only when ctx already holds an Activity, is it swapped for the
        // activity passed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(ctx instanceof Activity) ctx = activity;
        }
    }


}
