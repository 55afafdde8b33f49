/*
 * Loads today's event list from the web through EventManager when the activity is created and
 * shows it in a RecyclerView. setEventInfoByWeb shows a non-cancelable spinner; its callback
 * dismisses it, parses the reply into eventUrlForm, sorts it by order and hands it to
 * genRecycleView. A null parse or a failed or 404 call hides the list and shows the no-result
 * image with an error text instead. ctx is set in onAttach and cleared in onDetach, so the dialog
 * and layout manager must be built while the fragment is attached.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.EventAdapter;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.manager.EventManager;
import com.eltavo.tintinapp.model.EventUrlForm;
import com.eltavo.tintinapp.view.MyDividerItemDecoration;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventFragment extends BaseFragment {

    private static final String TAG = "EventFragment";
    private static final int MSG_REFRESH_EVENT_LISTS = 0;
    private ProgressDialog pDialog;
    private Context ctx;
    private View view;
    private EventAdapter adapter;
    private RecyclerView event_recycler_view;
    private TextView txt_err_msg;
    private final int count = 0;
    private ImageView img_noresult;
    /**
     * Null until the web call succeeds and parses; genRecycleView reads it without a null check,
     * so it must only run after a non-null assignment.
     */
    private List<EventUrlForm> eventUrlForm;
    private int max_dm_count = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment; a
     * message with what equal to MSG_REFRESH_EVENT_LISTS rebuilds the list.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_EVENT_LISTS) {
                genRecycleView();
            }
        }
    };

    public EventFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.frg_event, container, false);
        img_noresult = view.findViewById(R.id.img_noresult);
        txt_err_msg = view.findViewById(R.id.txt_err_msg);
        event_recycler_view = view.findViewById(R.id.event_recycler_view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here rather than in onCreate because the dialog needs ctx and the callback
        // writes to views inflated in onCreateView.
        setEventInfoByWeb();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {

        if (pDialog != null) {
            pDialog.dismiss();

        }
        super.onDestroyView();

    }

    public void setEventInfoByWeb() {

        pDialog = new ProgressDialog(ctx,R.style.MyAlertDialogStyle);
        final EventManager eventManager = new EventManager();
        // Captured up front so the toast in the callback has a context to use.
        final Activity activity = EventFragment.this.getActivity();
        pDialog.setMessage("取得當期活動資訊中,請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A non-cancelable dialog blocks the screen until a callback dismisses it, so every
        // callback path must reach a dismiss.
        pDialog.setCancelable(false);
        pDialog.show();

        // get all event urls by web service
        eventManager.getEventTodayUrlByWeb(new VolleyCallback() {

            @Override
            public void onSuccess(Object result) {

                if (pDialog != null) {
                    pDialog.dismiss();
                }

                // A null return is treated as a parse error and leads to the error branch below.
                eventUrlForm = eventManager.JSONgetTodayEvent(result.toString());
                if (eventUrlForm != null) {

                    img_noresult.setVisibility(View.GONE);
                    txt_err_msg.setText("");
                    txt_err_msg.setVisibility(View.GONE);
                    event_recycler_view.setVisibility(View.VISIBLE);

                    Collections.sort(eventUrlForm, new Comparator<EventUrlForm>() {
                        @Override
                        public int compare(EventUrlForm obj1, EventUrlForm obj2) {
                            // Sorts ascending by order; for example orders 3, 1, 2 come out as 1,
                            // 2, 3.
                            return obj1.getOrder() - obj2.getOrder();
                        }
                    });

                    max_dm_count = eventUrlForm.size();
                    genRecycleView();

                } else {
                    Log.e(TAG, "活動資訊取得有誤, 請聯絡系統管理員");
                    Toast.makeText(activity, "活動資訊取得有誤, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
                    img_noresult.setVisibility(View.VISIBLE);
                    txt_err_msg.setText("活動資訊取得有誤, 請聯絡系統管理員");
                    txt_err_msg.setVisibility(View.VISIBLE);
                    event_recycler_view.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(String result) {

                if (pDialog != null) {
                    pDialog.dismiss();
                }

                img_noresult.setVisibility(View.VISIBLE);
                txt_err_msg.setText(result);
                txt_err_msg.setVisibility(View.VISIBLE);
                event_recycler_view.setVisibility(View.GONE);

            }

            @Override
            public void on404Failure(String result) {

                // A 404 gets exactly the same error display as any other failure.
                onFailure(result);
            }
        });

    }

    public void genRecycleView() {

        // Looked up again from the view field rather than using the field of the same name.
        RecyclerView event_recycler_view = view.findViewById(R.id.event_recycler_view);
        event_recycler_view.setLayoutManager(new LinearLayoutManager(ctx));
        event_recycler_view.setHasFixedSize(true);

        // initiate EventUrlForm
        EventUrlForm[] arrayForm = new EventUrlForm[eventUrlForm.size()];
        eventUrlForm.toArray(arrayForm);
        adapter = new EventAdapter(arrayForm, ctx);
        // Each call adds another divider decoration; the RecyclerView keeps any added before.
        event_recycler_view.addItemDecoration(new MyDividerItemDecoration(ctx,  R.drawable.divider));
        event_recycler_view.setAdapter(adapter);

    }



    @Override
    public void onAttach(Context ct) {
        super.onAttach(ct);
        ctx = ct;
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
        if (Build.VERSION.SDK_INT < 23 && ctx instanceof Activity) {
            ctx = activity;
        }
    }
}
