/*
 * Lists the push messages stored for the logged-in member, whatever their topic, or an explanatory
 * text and image when there are none or no one is logged in. On resume, a logged-in session starts
 * a QueryFcmTask that looks up the member number and loads that member's messages in the
 * background. Its onPostExecute toggles the views and calls genRecycleView. setAllMsgReaded flags
 * the held messages read and starts SetFcmMsgReadedTask, which writes each still-unread one to the
 * database and lowers the launcher badge kept in the default SharedPreferences by the total. The
 * tasks hold the fragment weakly and skip view work once it is gone.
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
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;
import com.eltavo.tintinapp.model.FcmMsg;
import com.eltavo.tintinapp.utility.decorator.DividerItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MemberMsgFragment extends BaseFragment {
    private static final String TAG = MemberMsgFragment.class.getSimpleName();
    private Context ctx;

    private EcmemberDao ecmemberDao;
    private FcmMsgDao fcmMsgDao;

    private FcmMsg[] myfcmMsgs;

    private SessionManager session;

    private RecyclerView member_recycleView;
    private TextView txt_fcm_empty;
    private ImageView img_noresult;

    private MsgAdapter adapter;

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

        // onAttach runs before onCreate in the fragment lifecycle, so ctx is already set when the
        // session manager is built. onResume depends on this field.
        session = new SessionManager(ctx);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_member_msg, container, false);

        // Both DAOs use the application context and are rebuilt with each view. Every task started
        // afterwards receives these instances.
        fcmMsgDao = new FcmMsgDao(ctx.getApplicationContext());
        ecmemberDao = new EcmemberDao(ctx.getApplicationContext());


        member_recycleView = view.findViewById(R.id.membermsg_recycler_view);
        member_recycleView.setScrollbarFadingEnabled(true);

        img_noresult = view.findViewById(R.id.img_noresult);
        txt_fcm_empty = view.findViewById(R.id.txt_fcm_empty);

        return view;
    }

    /**
     * Marks the listed messages of the member read in the database, then lowers the shared launcher
     * badge by the returned count.
     */
    private static class SetFcmMsgReadedTask extends AsyncTask<Void, Void, Long> {

        private final WeakReference<MemberMsgFragment> memberMsgFragReference;
        private final WeakReference<Context> contextReference;

        private final FcmMsgDao fcmMsgDao;

        private FcmMsg[] fcmMsgs;

        SetFcmMsgReadedTask(MemberMsgFragment fragment, Context context, FcmMsgDao fcmMsgDao) {
            contextReference = new WeakReference<>(context);
            memberMsgFragReference = new WeakReference<>(fragment);
            this.fcmMsgDao = fcmMsgDao;
        }

        @Override
        protected Long doInBackground(Void... voids) {

            // The tab lists the member's messages whatever their topic: those still unread are marked read.
            long a = 0;
            // This reads the fragment's current array from the background thread. If the fragment
            // has been collected or holds no messages, nothing is updated and the count stays 0.
            MemberMsgFragment f = memberMsgFragReference.get();
            if (f != null && f.getFcmMsgs() != null) for (FcmMsg m : f.getFcmMsgs()) {
                FcmMsg stored = fcmMsgDao.getFcmMsgById(m.getId());
                // The unread check uses the database copy, not the in-memory flag that
                // setAllMsgReaded has already set. For example, with messages A, B and C where B
                // is already read in storage, update runs only for A and C, and their return
                // values are summed.
                if (stored != null && !stored.isReaded()) a += fcmMsgDao.update(m);
            }

            return a;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d(TAG, "RESULT: " + result);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(contextReference.get());


            int badge = prefs.getInt("PREF_NOTIFY_BADGE", 0);
            // For example, a saved badge of 5 with a total of 3 leaves 2.
            int newbadge = badge - result.intValue();

            Log.d(TAG, " BEFORE PREF_NOTIFY_BADGE: " + badge);
            Log.d(TAG, "new value: " + newbadge);

            // For example, a badge of 1 with a total of 4 would give -3, which is clamped to 0.
            if (newbadge < 0)
                newbadge = 0;

            ShortcutBadger.applyCount(contextReference.get(), newbadge);
            // The launcher icon and the saved preference are kept equal, so the next decrement
            // starts from the shown value.
            prefs.edit().putInt("PREF_NOTIFY_BADGE", newbadge).apply();
        }
    }

    /**
     * Loads the messages of the locally stored member on a background thread, then fills the list
     * or shows the empty state on the main thread.
     */
    private static class QueryFcmTask extends AsyncTask<Void, Void, ArrayList<FcmMsg>> {

        private final WeakReference<MemberMsgFragment> memberMsgFragReference;
        private final WeakReference<Context> contextReference;

        private final FcmMsgDao fcmMsgDao;
        private final EcmemberDao ecmemberDao;

        private String areatopic;

        private FcmMsg[] fcmMsgs;

        QueryFcmTask(MemberMsgFragment fragment, Context context, FcmMsgDao fcmMsgDao, EcmemberDao ecmemberDao) {
            contextReference = new WeakReference<>(context);
            memberMsgFragReference = new WeakReference<>(fragment);
            this.fcmMsgDao = fcmMsgDao;
            this.ecmemberDao = ecmemberDao;
        }

        @Override
        protected ArrayList<FcmMsg> doInBackground(Void... voids) {
            Ecmember ecmember = ecmemberDao.getAllEcmember();
            // With no stored member, or a null or empty member number, the task returns null.
            // onPostExecute then shows the same empty message it uses for an empty result.
            if (ecmember != null && ecmember.getMberno() != null && !ecmember.getMberno().isEmpty()) {
                ArrayList<FcmMsg> rets = fcmMsgDao.getFcmMsgsByMberno(ecmember.getMberno());

                return rets;

            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<FcmMsg> argFcmMsgs) {
            MemberMsgFragment memberMsgFragment = memberMsgFragReference.get();
            if (argFcmMsgs != null) {
                if (argFcmMsgs.size() != 0) {

                    // The presized array is filled by toArray and becomes the fragment's held
                    // messages through genRecycleView.
                    fcmMsgs = new FcmMsg[argFcmMsgs.size()];
                    fcmMsgs = argFcmMsgs.toArray(fcmMsgs);

                    // If the fragment has been collected, the result is discarded and no view is
                    // touched.
                    if (memberMsgFragment == null)
                        return;
                    memberMsgFragment.txt_fcm_empty.setText("");
                    memberMsgFragment.txt_fcm_empty.setVisibility(View.GONE);
                    memberMsgFragment.img_noresult.setVisibility(View.GONE);
                    memberMsgFragment.member_recycleView.setVisibility(View.VISIBLE);
                    memberMsgFragment.genRecycleView(fcmMsgs);

                } else {
                    if (memberMsgFragment == null)
                        return;
                    memberMsgFragment.txt_fcm_empty.setText("目前沒有會員通知");
                    memberMsgFragment.txt_fcm_empty.setVisibility(View.VISIBLE);
                    memberMsgFragment.img_noresult.setVisibility(View.VISIBLE);
                    memberMsgFragment.member_recycleView.setVisibility(View.GONE);
                    Log.d(TAG, "No FcmMsg Records");
                }
            } else {
                if (memberMsgFragment == null)
                    return;
                memberMsgFragment.txt_fcm_empty.setText("目前沒有會員通知");
                memberMsgFragment.txt_fcm_empty.setVisibility(View.VISIBLE);
                memberMsgFragment.img_noresult.setVisibility(View.VISIBLE);
                memberMsgFragment.member_recycleView.setVisibility(View.GONE);
                Log.d(TAG, "No FcmMsg Records");
            }
        }
    }

    private void queryFcmMsgFromDB() {
        // Unlike the event tab, every call starts a new task. Two quick resumes can therefore run
        // two queries, and each result rebuilds the list in turn.
        QueryFcmTask queryFcmTask = new QueryFcmTask(this, ctx, fcmMsgDao, ecmemberDao);
        queryFcmTask.execute();
    }

    /**
     * Flags the held messages read before the background write. The task then sees them as read in
     * memory and decides what to update from their database state. With no messages held, the task
     * still runs but finds nothing to update.
     */
    public void setAllMsgReaded() {

        FcmMsg[] fcmMsgs = getFcmMsgs();
        if (fcmMsgs != null) {
            for (FcmMsg m : fcmMsgs) {
                m.setReaded(true);
            }
        }
        setFcmMsgs(fcmMsgs);
        new SetFcmMsgReadedTask(this, ctx, fcmMsgDao).execute();

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Each call replaces the layout manager and the adapter with ones built from the new array, so
     * the list always reflects the latest query alone.
     */
    public void genRecycleView(FcmMsg[] argMsgs) {
        setFcmMsgs(argMsgs);
        member_recycleView.setLayoutManager(new LinearLayoutManager(ctx));
        member_recycleView.setHasFixedSize(true);
        adapter = new MsgAdapter(ctx, argMsgs);
        member_recycleView.setAdapter(adapter);
        // A divider is added only once per view, so repeated rebuilds do not stack dividers.
        if (member_recycleView.getItemDecorationCount() == 0)
            member_recycleView.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {

        // Only a logged-in session queries. Otherwise the list is hidden behind a login-required
        // message.
        if (session.isLoggedIn()) {
            queryFcmMsgFromDB();
        } else {
            txt_fcm_empty.setText("你必須登入網路會員才可以看到會員推播紀錄");
            txt_fcm_empty.setVisibility(View.VISIBLE);
            img_noresult.setVisibility(View.VISIBLE);
            member_recycleView.setVisibility(View.GONE);
        }

        // This refresh acts on any adapter left from an earlier result, including when the user is
        // not logged in, because the adapter is never cleared.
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
        // This is the context that the session manager, the DAOs, the tasks and the adapter
        // receive.
        this.ctx = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer holds the context. Any later use of ctx sees
        // null.
        this.ctx = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API 23, ctx is replaced with the activity only when it already holds an Activity.
        // Otherwise the value from onAttach(Context) stays.
        if (Build.VERSION.SDK_INT < 23 && ctx instanceof Activity) {
            ctx = activity;
        }
    }
}
