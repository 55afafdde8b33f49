/*
 * Shows a two-column grid of sale items fetched from the network, filled in one item at a time.
 * Arguments read in onCreate supply a category id, a code and a keyword. Once the view exists,
 * downloadItems requests the list through SalesManager behind a blocking progress dialog. On
 * success it stores the parsed items, records their total and builds the recycler. The endless
 * adapter then calls onLoadMoreRequested, and each LoadMoreTask copies the item at count into the
 * adapter until max_sales_count is reached; failures or empty results hide the grid and show an
 * image, toast and error text instead.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.library.EndlessRecyclerView.EndlessRecyclerViewAdapter;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.SalesAdapter;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.manager.SalesManager;
import com.eltavo.tintinapp.model.SalesItem;
import com.eltavo.tintinapp.utility.decorator.DividerItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the endless adapter's load-more listener, so the adapter asks this fragment for more
 * rows when the list end is reached.
 */
public class SalesFragment extends BaseFragment implements EndlessRecyclerViewAdapter.RequestToLoadMoreListener {
    private static final String TAG = "SalesFragment";
    /**
     * Message codes for the handler below; the values are only compared with Message.what.
     */
    private final static int MSG_REFRESH_SALES_LISTS = 0;
    private final static int MSG_FILTER_SALES_LISTS = 1;
    private final static int MSG_RELOAD_DEFAULT_SALES_LISTS = 2;

    private View view;
    private RecyclerView sales_recycle_view;
    private EndlessRecyclerViewAdapter endlessRecyclerViewAdapter;
    private SalesAdapter adapter;
    /**
     * Big icon URLs in the same order as salesItems; LoadMoreTask only checks that this array is
     * non-null before paging.
     */
    private String[] sales_large_icon_url;
    /**
     * Static, so the last downloaded list is shared by every instance and read directly by the
     * static LoadMoreTask.
     */
    private static List<SalesItem> salesItems;
    /**
     * max_sales_count is the size of the last downloaded list; count is the index of the next item
     * LoadMoreTask appends, reset to 0 on each download and once everything is loaded.
     */
    private int max_sales_count = 0, count = 0;
    /**
     * A nonzero mid selects the category-specific empty-result message in downloadItems.
     */
    private int mid = 0;
    private String item_name = "";
    private String ccode;
    private ImageView img_noresult;
    private TextView txt_err_msg;
    private ProgressDialog pDialog;
    private Context ctx;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or keys fall back to mid 0 and empty strings, so the later
        // item_name.isEmpty() check has a value to test.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("mid")) {
                mid = bundle.getInt("mid");
                // ccode is read only when mid is present; otherwise both fall back together.
                ccode = bundle.getString("ccode");
            } else {
                mid = 0;
                ccode = "";
            }
            if (bundle.containsKey("item_name")) {
                item_name = bundle.getString("item_name");
            }else{
                item_name = "";
            }
        } else {
            mid = 0;
            item_name = "";
            ccode = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.frg_sales, container, false);
        img_noresult = (ImageView) view.findViewById(R.id.img_noresult);
        sales_recycle_view = (RecyclerView) view.findViewById(R.id.sales_recycle_view);
        txt_err_msg = (TextView) view.findViewById(R.id.txt_err_msg);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The code taken from the arguments is replaced by a fixed value before the first
        // download, so this request always uses that code; item_name from the arguments still
        // applies.
        ccode = "B";
        downloadItems(ccode, item_name, "");
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDestroyView() {
        // Dismissing here keeps the progress dialog from staying on screen after its view is gone.
        if (pDialog != null)
            pDialog.dismiss();
        super.onDestroyView();

    }



    public void downloadItems(String ccode, String item_name, String item) {
        // Uses ctx from onAttach, so this must run while attached; the dialog is not cancelable
        // and closes only in the callbacks or onDestroyView.
        pDialog = new ProgressDialog(ctx, R.style.MyAlertDialogStyle);
        SalesManager salesManager = new SalesManager();
        pDialog.setMessage("取得特價品資訊中, 請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        final Activity myactivity = getActivity();
        // Restarts paging from the first item of the new result set.
        this.count = 0;
        salesManager.getTodaySalesUrlByWeb(ccode, item_name, item, new VolleyCallback() {
            @Override
            public void onSuccess(Object res) {
                if (pDialog != null)
                    pDialog.dismiss();
                // Stops if the fragment was detached while the request was in flight, since the
                // views and ctx used below would no longer be usable.
                if (getActivity() == null) return;

                try {
                    // A null list from the parser, rather than an exception, is what leads to the
                    // empty-result branches below.
                    List<SalesItem> salesItems = salesManager.JSONgetTodayItems(res.toString());


                    if (salesItems != null) {
                        if (myactivity != null)
                            myactivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    img_noresult.setVisibility(View.GONE);
                                    txt_err_msg.setText("");
                                    txt_err_msg.setVisibility(View.GONE);
                                    sales_recycle_view.setVisibility(View.VISIBLE);
                                }
                            });

                        // The list is stored and max_sales_count set before genRecycleView
                        // installs the endless adapter, because the LoadMoreTask runs it triggers
                        // read both values.
                        updateSalesItems(salesItems);
                        max_sales_count = salesItems.size();
                        setSalesIconSites();

                        genRecycleView();

                    } else {
                        // A nonzero mid reports the category code, else a non-empty keyword
                        // reports that keyword, else a generic failure with the oops image; for
                        // example mid 0 and item_name "abc" gives the keyword message.
                        if (mid != 0) {
                            // ccode and item_name here are this method's parameters, which shadow
                            // the fields of the same names.
                            final String errmsg = "分類\"" + ccode + "\"無品項";
                            if (myactivity != null)
                                myactivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, errmsg, Toast.LENGTH_LONG).show();
                                        img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
                                        img_noresult.setVisibility(View.VISIBLE);
                                        sales_recycle_view.setVisibility(View.GONE);
                                        txt_err_msg.setText(errmsg);
                                        txt_err_msg.setVisibility(View.VISIBLE);
                                    }
                                });
                        } else if (item_name.isEmpty() == false){
                            final String errmsg = "關鍵字\"" + item_name + "\"無品項";
                            if (myactivity != null)
                                myactivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, errmsg, Toast.LENGTH_LONG).show();
                                        img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.no_result));
                                        img_noresult.setVisibility(View.VISIBLE);
                                        sales_recycle_view.setVisibility(View.GONE);
                                        txt_err_msg.setText(errmsg);
                                        txt_err_msg.setVisibility(View.VISIBLE);
                                    }
                                });
                        } else {
                            if (myactivity != null)
                                myactivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, "取得特價品資訊失敗", Toast.LENGTH_LONG).show();
                                        img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                                        img_noresult.setVisibility(View.VISIBLE);
                                        sales_recycle_view.setVisibility(View.GONE);
                                        txt_err_msg.setText("取得特價品資訊失敗");
                                        txt_err_msg.setVisibility(View.VISIBLE);
                                    }
                                });

                        }
                    }
                } catch (Exception e) {
                    // Any exception from parsing or display ends in the data-error state instead
                    // of leaving the callback.
                    e.printStackTrace();
                    Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
                    if (myactivity != null)
                        myactivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ctx, "取得特價品詳細資訊資料有誤", Toast.LENGTH_LONG).show();
                                img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                                img_noresult.setVisibility(View.VISIBLE);
                                sales_recycle_view.setVisibility(View.GONE);
                                txt_err_msg.setText("取得特價品詳細資訊資料有誤");
                                txt_err_msg.setVisibility(View.VISIBLE);
                            }
                        });
                }
            }

            @Override
            public void onFailure(final String result) {
                if (pDialog != null)
                    pDialog.dismiss();
                if (getActivity() == null) return;
                if (myactivity != null)
                    myactivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, result, Toast.LENGTH_LONG).show();
                            img_noresult.setImageDrawable(getResources().getDrawable(R.drawable.oops));
                            img_noresult.setVisibility(View.VISIBLE);
                            sales_recycle_view.setVisibility(View.GONE);
                            txt_err_msg.setText(result);
                            txt_err_msg.setVisibility(View.VISIBLE);
                        }
                    });
            }

            @Override
            public void on404Failure(final String result) {
                // A 404 is handled like any other failure, showing the returned message.
                onFailure(result);
            }
        });
    }


    /**
     * Builds new adapters on every call; SalesAdapter is created with null data and is filled
     * through appendItems in LoadMoreTask.
     */
    public void genRecycleView() {

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.sales_recycle_view);
        recyclerView.setHasFixedSize(true);

        GridLayoutManager llm = new GridLayoutManager(ctx, 2);
        recyclerView.setLayoutManager(llm);

        adapter = new SalesAdapter(null, ctx);

        endlessRecyclerViewAdapter = new EndlessRecyclerViewAdapter(ctx, adapter, this);
        recyclerView.setAdapter(endlessRecyclerViewAdapter);
        // This check keeps repeated calls from stacking another divider on the same RecyclerView.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Each request starts a new task that appends at most one item.
        new LoadMoreTask(this.ctx, this).execute();
    }

    public void updateSalesItems(List<SalesItem> items) {
        this.salesItems = items;

    }


    /**
     * Static, holding the fragment and context through weak references so a pending task does not
     * hold them strongly.
     */
    private static class LoadMoreTask extends AsyncTask<Void, Void, List<SalesItem>> {
        private final List<SalesItem> lists = new ArrayList<>();

        private final WeakReference<SalesFragment> salesFragReference;
        private final WeakReference<Context> contextReference;

        LoadMoreTask(Context context, SalesFragment frag) {
            contextReference = new WeakReference<>(context);
            salesFragReference = new WeakReference<>(frag);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<SalesItem> doInBackground(Void... voids) {

            try {
                // Copies salesItems at index count and advances count; if no download has
                // succeeded yet, the empty list is returned.
                if (salesFragReference.get().sales_large_icon_url != null && salesItems != null) {
                    SalesItem item;
                    item = salesItems.get(salesFragReference.get().count);
                    lists.add(item);
                    salesFragReference.get().count++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                Log.e(TAG, " OUT OF BOUND:" + e.getMessage());
                salesFragReference.get().count = 0;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            }

            // Holds either no item or one item.
            return lists;

        }


        @Override
        protected void onPostExecute(final List<SalesItem> result) {
            // onPostExecute runs on the main thread, so the adapter can be changed here.
            salesFragReference.get().adapter.appendItems(result);
            // Stop condition: with max_sales_count 3, once the adapter reports 3 or more items the
            // cursor is reset and onDataReady(false) tells the endless adapter no more data is
            // coming.
            if (salesFragReference.get().adapter.getItemCount() >= salesFragReference.get().max_sales_count) {
                Toast.makeText(contextReference.get(), "特價品已經全部載入了", Toast.LENGTH_LONG).show();
                salesFragReference.get().count = 0;
                salesFragReference.get().endlessRecyclerViewAdapter.onDataReady(false);

            } else {
                // Passing true keeps load-more enabled, so another request follows.
                salesFragReference.get().endlessRecyclerViewAdapter.onDataReady(true);
            }
        }

    }


    /**
     * Reads the static list, so it must run after updateSalesItems; the array keeps the list's
     * order.
     */
    private void setSalesIconSites() {
        List<String> temp = new ArrayList<>();
        for (int i = 0; i < salesItems.size(); i++) {
            temp.add(salesItems.get(i).getBigiconUrl());
        }
        sales_large_icon_url = temp.toArray(new String[salesItems.size()]);

    }

    /**
     * For MSG_REFRESH_SALES_LISTS it rebuilds the grid, and for MSG_RELOAD_DEFAULT_SALES_LISTS it
     * downloads again with empty code, keyword and item; other codes are ignored.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_SALES_LISTS) {
                Log.d(TAG, " IN HANDLE MSG_REFRESH_SALES_LISTS");
                genRecycleView();
            } else if (msg.what == MSG_RELOAD_DEFAULT_SALES_LISTS) {
                downloadItems("","", "");
            }

        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // ctx is the context used by every dialog, toast and adapter here; onDetach clears it.
        this.ctx = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ctx = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only on API levels below 23, and only when ctx already holds an Activity, the passed
        // activity replaces it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // api < 23
            if (ctx instanceof Activity) {
                this.ctx = activity;
            }
        }
    }


}
