/*
 * Shows the stored messages of the system topic in a list and reloads them from the local database
 * each time the fragment resumes. onResume starts QueryFcmTask, which reads the messages off the
 * main thread. In onPostExecute it either shows the empty-state text and image, or makes the list
 * visible and passes an array to genRecycleView. onCreateView builds the DAO from ctx, which
 * onAttach sets, so the fragment must be attached before its view is created.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.MsgAdapter;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.utility.decorator.DividerItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SystemMsgFragment extends BaseFragment {

    private static final String TAG = "SystemMsgFragment";
    /**
     * Set in onAttach and cleared in onDetach; onCreateView needs it to be non-null.
     */
    private Context ctx;
    private RecyclerView system_recycleView;
    private FcmMsg[] fcmMsgs;
    private TextView txt_fcm_empty;
    private ImageView img_noresult;
    private FcmMsgDao fcmMsgDao;
    private MsgAdapter adapter;

    public SystemMsgFragment() {
        //Required Empty constructor
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_system_msg, container, false);
        fcmMsgDao = new FcmMsgDao(ctx.getApplicationContext());
        system_recycleView = (RecyclerView) view.findViewById(R.id.systemmsg_recycler_view);
        system_recycleView.setScrollbarFadingEnabled(true);
        txt_fcm_empty = (TextView) view.findViewById(R.id.txt_fcm_empty);
        img_noresult = (ImageView) view.findViewById(R.id.img_noresult);
        return view;
    }

    /**
     * Holds the fragment only through a weak reference, so a slow query does not keep a destroyed
     * fragment alive; if the fragment has been collected, onPostExecute returns without any UI
     * work.
     */
    private static class QueryFcmTask extends AsyncTask<Void, Void, ArrayList<FcmMsg>> {

        private final WeakReference<Context> contextReference;
        private final WeakReference<SystemMsgFragment> systemMsgFragReference;
        private final FcmMsgDao fcmMsgDao;
        private FcmMsg[] fcmMsgs;

        QueryFcmTask(SystemMsgFragment fragment, Context ct, FcmMsgDao dao) {
            this.contextReference = new WeakReference<>(ct);
            this.systemMsgFragReference = new WeakReference<>(fragment);
            this.fcmMsgDao = dao;
        }

        @Override
        protected ArrayList<FcmMsg> doInBackground(Void... params) {
            // Runs on a background thread and queries only the topic string system.
            return fcmMsgDao.getFcmMsgsByTopic("system");
        }

        @Override
        protected void onPostExecute(ArrayList<FcmMsg> fcmlists) {
            final SystemMsgFragment frg = systemMsgFragReference.get();
            // A null result and an empty result lead to the same empty-state display.
            if (fcmlists != null) {

                if (fcmlists.size() != 0) {
                    fcmMsgs = new FcmMsg[fcmlists.size()];
                    fcmlists.toArray(fcmMsgs);
                } else {
                    if (frg == null) {
                        return;
                    }
                    frg.txt_fcm_empty.setText("目前沒有系統公告");
                    frg.txt_fcm_empty.setVisibility(View.VISIBLE);
                    frg.img_noresult.setVisibility(View.VISIBLE);
                    frg.system_recycleView.setVisibility(View.GONE);
                    Log.d(TAG, "No FcmMsg Records");
                    return;
                }
            } else {
                if (frg == null) {
                    return;
                }
                frg.txt_fcm_empty.setText("目前沒有系統公告");
                frg.txt_fcm_empty.setVisibility(View.VISIBLE);
                frg.img_noresult.setVisibility(View.VISIBLE);
                frg.system_recycleView.setVisibility(View.GONE);
                Log.d(TAG, "No FcmMsg Records");
                return;
            }

            // Checked again because the non-empty branch above does not look at frg.
            if (frg == null) {
                return;
            }

            frg.txt_fcm_empty.setText("");
            frg.txt_fcm_empty.setVisibility(View.GONE);
            frg.img_noresult.setVisibility(View.GONE);
            frg.system_recycleView.setVisibility(View.VISIBLE);
            frg.genRecycleView(fcmMsgs);
        }
    }

    private void queryFcmMsgFromDB() {
        QueryFcmTask task = new QueryFcmTask(this, ctx, fcmMsgDao);
        task.execute();
    }

    /**
     * Creates a new adapter over the given array on each call; the divider is added only the first
     * time, because the RecyclerView keeps its decorations.
     */
    public void genRecycleView(FcmMsg[] fcmMsgs) {
        system_recycleView.setLayoutManager(new LinearLayoutManager(this.ctx));
        system_recycleView.setHasFixedSize(true);
        adapter = new MsgAdapter(ctx, fcmMsgs);
        system_recycleView.setAdapter(adapter);
        if (system_recycleView.getItemDecorationCount() == 0) {
            system_recycleView.addItemDecoration(
                new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The query finishes later, so the notifyDataSetChanged below acts on the adapter from the
        // previous load until onPostExecute replaces it.
        queryFcmMsgFromDB();
        if (adapter != null) {
            Log.d(TAG," REFRESH ADAPTER ");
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
        super.onDestroyView();
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for onCreateView and the query task; onDetach clears it.
        this.ctx = context;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.ctx = null;
    }

    /*
      Deprecated in API 23. Use onAttach(Context) instead.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On versions before M, ctx is replaced by the Activity only when it already holds an
        // Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (this.ctx instanceof Activity) {
                this.ctx = activity;
            }
        }
    }

}
