/*
 * Shows the push messages stored under the "event" topic in a list, or an empty-state text and
 * image when there are none. Each resume starts a QueryFcmTask off the main thread. Its
 * onPostExecute switches the views and passes the results to genRecycleView, which keeps them and
 * installs a new MsgAdapter. setAllMsgReaded flags the held messages read and starts
 * SetFcmMsgReadedTask, which marks the topic read in the database and lowers the launcher badge
 * count kept in the default SharedPreferences. Both tasks reach the fragment only through weak
 * references, so they leave the views alone once it has been collected.
 */
package com.eltavo.tintinapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.MsgAdapter;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.utility.decorator.DividerItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

public class EventMsgFragment extends BaseFragment {
    private static final String TAG = EventMsgFragment.class.getSimpleName();

    /**
     * Shared by every instance: queryFcmMsgFromDB starts a new query task only when none exists,
     * the last has finished, or the last belongs to another instance.
     */
    private static volatile QueryFcmTask queryFcmTask;

    /**
     * Loads the stored "event" messages on a background thread, then on the main thread either
     * fills the list or shows the empty state. A null result and an empty result are shown the
     * same way.
     */
    private static class QueryFcmTask extends AsyncTask<Void, Void, ArrayList<FcmMsg>> {

        private final WeakReference<EventMsgFragment> eventMsgFragReference;
        private final WeakReference<Context> contextReference;

        private final FcmMsgDao fcmMsgDao;

        private FcmMsg[] fcmMsgs;

        QueryFcmTask(EventMsgFragment fragment, Context context, FcmMsgDao fcmMsgDao) {
            contextReference = new WeakReference<>(context);
            eventMsgFragReference = new WeakReference<>(fragment);
            this.fcmMsgDao = fcmMsgDao;
        }

        @Override
        protected ArrayList<FcmMsg> doInBackground(Void... voids) {
            // Only messages filed under the "event" topic are read here. The member tab loads by
            // member number instead.
            ArrayList<FcmMsg> rets = fcmMsgDao.getFcmMsgsByTopic("event");
            return rets;
        }

        @Override
        protected void onPostExecute(ArrayList<FcmMsg> argFcmMsgs) {
            EventMsgFragment eventMsgFragment = eventMsgFragReference.get();
            if (argFcmMsgs != null) {
                if (argFcmMsgs.size() != 0) {

                    // Passing a presized array lets toArray fill it in place. For example, three
                    // results give a three-slot array that the list then keeps.
                    fcmMsgs = new FcmMsg[argFcmMsgs.size()];
                    fcmMsgs = argFcmMsgs.toArray(fcmMsgs);

                    // The fragment is checked only after the copy. If it has been collected, the
                    // result is dropped and no view is touched.
                    if (eventMsgFragment == null)
                        return;
                    eventMsgFragment.txt_fcm_empty.setText("");
                    eventMsgFragment.txt_fcm_empty.setVisibility(View.GONE);
                    eventMsgFragment.img_noresult.setVisibility(View.GONE);
                    eventMsgFragment.event_recycleView.setVisibility(View.VISIBLE);
                    for (FcmMsg m : fcmMsgs) {
                    }
                    // genRecycleView stores the array as the fragment's current messages, so a
                    // later setAllMsgReaded flags these same objects.
                    eventMsgFragment.genRecycleView(fcmMsgs);

                } else {
                    if (eventMsgFragment == null)
                        return;
                    eventMsgFragment.txt_fcm_empty.setText("目前沒有活動訊息");
                    eventMsgFragment.txt_fcm_empty.setVisibility(View.VISIBLE);
                    eventMsgFragment.img_noresult.setVisibility(View.VISIBLE);
                    eventMsgFragment.event_recycleView.setVisibility(View.GONE);
                    Log.d(TAG, "No FcmMsg Records");
                }
            } else {
                if (eventMsgFragment == null)
                    return;
                eventMsgFragment.txt_fcm_empty.setText("目前沒有活動訊息");
                eventMsgFragment.txt_fcm_empty.setVisibility(View.VISIBLE);
                eventMsgFragment.img_noresult.setVisibility(View.VISIBLE);
                eventMsgFragment.event_recycleView.setVisibility(View.GONE);
                Log.d(TAG, "No FcmMsg Records");
            }
        }
    }

    /**
     * Set in onAttach and cleared in onDetach. onCreateView, the tasks and the adapter all read
     * it, so they depend on the fragment being attached.
     */
    private Context ctx;

    private RecyclerView event_recycleView;
    private TextView txt_fcm_empty;
    private ImageView img_noresult;

    private FcmMsgDao fcmMsgDao;

    /**
     * Holds whatever the last query delivered. It stays null until the first non-empty result, and
     * setAllMsgReaded copes with that.
     */
    private FcmMsg[] myfcmMsgs;

    private MsgAdapter adapter;

    private View view;

    public FcmMsg[] getFcmMsgs() {
        return myfcmMsgs;
    }

    public void setFcmMsgs(FcmMsg[] myfcmMsgs) {
        this.myfcmMsgs = myfcmMsgs;
    }

    public MsgAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frg_event_msg, container, false);

        // The DAO is built from the application context rather than the activity. It is rebuilt
        // each time the view is created and handed to every task started afterwards.
        fcmMsgDao = new FcmMsgDao(ctx.getApplicationContext());

        event_recycleView = view.findViewById(R.id.eventmsg_recycler_view);
        event_recycleView.setScrollbarFadingEnabled(true);

        txt_fcm_empty = view.findViewById(R.id.txt_fcm_empty);
        img_noresult = view.findViewById(R.id.img_noresult);
        return view;
    }

    /**
     * Marks every stored "event" message read in one database call, then lowers the shared badge
     * count by the number that call reports.
     */
    private static class SetFcmMsgReadedTask extends AsyncTask<Void, Void, Long> {

        private final WeakReference<EventMsgFragment> eventMsgFragReference;
        private final WeakReference<Context> contextReference;

        private final FcmMsgDao fcmMsgDao;

        private FcmMsg[] fcmMsgs;

        SetFcmMsgReadedTask(EventMsgFragment fragment, Context context, FcmMsgDao fcmMsgDao) {
            contextReference = new WeakReference<>(context);
            eventMsgFragReference = new WeakReference<>(fragment);
            this.fcmMsgDao = fcmMsgDao;
        }

        @Override
        protected Long doInBackground(Void... voids) {
            return fcmMsgDao.setFcmMsgsReadedByTopic("event");
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d(TAG, "RESULT: " + result);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextReference.get());


            int badge = prefs.getInt("PREF_NOTIFY_BADGE", 0);
            // The reported count is subtracted from the saved badge. For example, a badge of 5
            // with 3 rows marked gives 2.
            int newbadge = badge - result.intValue();

            Log.d(TAG, " BEFORE PREF_NOTIFY_BADGE: " + badge);
            Log.d(TAG, "new value: " + newbadge);

            // Clamps at zero when more rows were marked than the badge counted. For example, a
            // badge of 2 with 5 rows marked would give -3, which becomes 0.
            if (newbadge < 0)
                newbadge = 0;

            ShortcutBadger.applyCount(contextReference.get(), newbadge);
            // The launcher icon and the saved preference get the same value, so the next decrement
            // starts from what is shown.
            prefs.edit().putInt("PREF_NOTIFY_BADGE", newbadge).apply();
        }
    }

    private void queryFcmMsgFromDB() {

        // For example, if the tab resumes twice while the first query is still running, the second
        // call starts nothing. The pending result then fills the list for this same instance.
        if (queryFcmTask == null || queryFcmTask.eventMsgFragReference.get() != this) {
            queryFcmTask = new QueryFcmTask(this, ctx, fcmMsgDao);
            queryFcmTask.execute();
        } else if (queryFcmTask.getStatus() == AsyncTask.Status.FINISHED) {
            queryFcmTask = new QueryFcmTask(this, ctx, fcmMsgDao);
            queryFcmTask.execute();
        }

    }

    /**
     * Flags the held messages read before the database write, so the adapter redraw at the end can
     * show them as read without a new query. With no messages held, the loop is skipped, but the
     * database task still runs.
     */
    public void setAllMsgReaded() {

        FcmMsg[] fcmMsgs = getFcmMsgs();
        if (fcmMsgs != null) {
            for (FcmMsg m : fcmMsgs) {
                m.setReaded(true);
            }
        }

        setFcmMsgs(fcmMsgs);
        // The database update and the badge change run whether or not any messages were held in
        // memory.
        new SetFcmMsgReadedTask(this, ctx, fcmMsgDao).execute();

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Each call replaces the layout manager and the adapter, so a repeated query rebuilds the list
     * from the new array rather than merging it with the old one.
     */
    public void genRecycleView(FcmMsg[] argMsgs) {
        setFcmMsgs(argMsgs);

        event_recycleView.setLayoutManager(new LinearLayoutManager(ctx));
        event_recycleView.setHasFixedSize(true);
        adapter = new MsgAdapter(ctx, getFcmMsgs());
        event_recycleView.setAdapter(adapter);
        // A divider is added only when none exists. Repeated queries on the same view therefore
        // keep a single divider instead of stacking one per rebuild.
        if (event_recycleView.getItemDecorationCount() == 0)
            event_recycleView.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        // The query is only started here. Its result arrives later through onPostExecute, so the
        // adapter refresh below acts on the list already shown.
        queryFcmMsgFromDB();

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
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This is the context that the DAO, the tasks and the adapter receive.
        this.ctx = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the context after detaching. Any later use of
        // ctx sees null.
        this.ctx = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23, ctx is replaced with the activity only when it already holds an Activity.
        // Otherwise the value set by onAttach(Context) stays.
        if (Build.VERSION.SDK_INT < 23 && ctx instanceof Activity) {
            ctx = activity;
        }
    }
}
