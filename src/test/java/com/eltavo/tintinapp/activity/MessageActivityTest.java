/*
 * Robolectric tests drive the message inbox after simulated pushes, then read the outcome back
 * through the message DAO and the default shared preferences. Each test starts from a reset fake
 * backend and a fresh store, delivers messages with push, builds MessageActivity and polls the
 * main looper through the Phone helpers, because the tab fragments fill their lists after setup
 * returns. The unread badge lives under "PREF_NOTIFY_BADGE", and the tests expect it to match the
 * number of messages left unread.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.FcmMsgDao;
import com.eltavo.tintinapp.service.FcmService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import fakebackend.FakeBackend;

/** The inbox: the events tab, the member tab, all read and the badge. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * Reads back what the push service stored; built in setUp over the store Phone.freshStore()
     * returns.
     */
    private FcmMsgDao dao;
    /**
     * Default preferences of the Robolectric application, where the inbox keeps the badge count.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        FakeBackend.start().reset();
        dao = new FcmMsgDao(Phone.freshStore());
        prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a data-only RemoteMessage and hands it to a freshly created FcmService's
     * onMessageReceived. Event messages use sender "/topics/event" with an empty mberno, and
     * member messages use a plain sender with a member number. The title "標題" plus msgid lets
     * MessageDetailActivityTest match the shown title to the id, and the method is package-private
     * and static so that test can reuse it.
     */
    static void push(String from, String msgid, String mberno) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "標題" + msgid);
        data.put("body", "內容");
        data.put("msgid", msgid);
        data.put("mberno", mberno);
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(from, data));
    }

    /**
     * Waits until the fragment has a view and its RecyclerView an adapter, then returns the
     * adapter's item count; the null check in the return covers a wait that ran out.
     */
    private static int rows(Fragment f, int listId) throws InterruptedException {
        Phone.await(() -> f.getView() != null && ((RecyclerView) f.getView().findViewById(listId)).getAdapter() != null);
        RecyclerView list = f.getView().findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Polls until the fragment's empty-state text is non-empty, so the assert sees the final
     * message rather than a blank view.
     */
    private static String empty(Fragment f) throws InterruptedException {
        Phone.await(() -> f.getView() != null && !((TextView) f.getView().findViewById(R.id.txt_fcm_empty)).getText().toString().isEmpty());
        return ((TextView) f.getView().findViewById(R.id.txt_fcm_empty)).getText().toString();
    }

    @Test
    public void inboxListsBothTabsAndMarksTheMembersMessagesRead() throws Exception {
        // Logs in so the member tab lists messages; M2 is addressed to member tintin01, M1 goes to
        // the event topic.
        Phone.logInOffline();
        push("/topics/event", "M1", "");
        push("1000000000", "M2", "tintin01");
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();

        // Each tab shows exactly its own message: M1 under events, M2 under members.
        assertEquals(1, rows(inbox.eventMsgFragment, R.id.eventmsg_recycler_view));
        inbox.findViewById(R.id.img_btn_member_msg).performClick();
        assertEquals(1, rows(inbox.memberMsgFragment, R.id.membermsg_recycler_view));

        // All-read is pressed while the member tab is showing, so only M2 is marked. The badge
        // goes from 2 to 1 because M1 stays unread, and it is awaited because the update lands
        // after the click.
        shadowOf(inbox).clickMenuItem(R.id.action_all_readed);
        Phone.await(() -> prefs.getInt("PREF_NOTIFY_BADGE", 0) == 1);
        assertEquals(1, prefs.getInt("PREF_NOTIFY_BADGE", 0));
        assertTrue(dao.getFcmMsgByMsgId("M2").isReaded());
        assertFalse(dao.getFcmMsgByMsgId("M1").isReaded());
    }

    @Test
    public void emptyTabsAndTheMemberTabWithoutLogin() throws Exception {
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Nothing was pushed, so the event tab shows its empty text; without a login the member
        // tab shows the login-needed text instead of a list.
        assertEquals("目前沒有活動訊息", empty(inbox.eventMsgFragment));

        inbox.findViewById(R.id.img_btn_member_msg).performClick();
        assertEquals("你必須登入網路會員才可以看到會員推播紀錄", empty(inbox.memberMsgFragment));
    }

    @Test
    public void allReadCountsOnlyMessagesNotYetRead() throws Exception {
        // No login here, and both messages start unread, so the badge begins at 2.
        push("/topics/event", "M1", "");
        push("1000000000", "M2", "tintin01");
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // The event list is loaded before all-read is pressed, so the press acts on M1.
        rows(inbox.eventMsgFragment, R.id.eventmsg_recycler_view);

        // The first press marks M1 read and lowers the badge to 1. The second press finds nothing
        // unread on the tab, so the badge must stay at 1. There is no change to await, so
        // Phone.idle(300) gives a late update time to land before the check.
        shadowOf(inbox).clickMenuItem(R.id.action_all_readed);
        Phone.await(() -> dao.getFcmMsgByMsgId("M1").isReaded());
        shadowOf(inbox).clickMenuItem(R.id.action_all_readed);
        Phone.idle(300);

        assertEquals(1, prefs.getInt("PREF_NOTIFY_BADGE", 0));
    }

    @Test
    public void tabsStillSwitchAfterTheScreenIsRecreated() throws Exception {
        Phone.logInOffline();
        push("1000000000", "M2", "tintin01");
        // recreate() tears the activity down and builds it again; the member tab button and the
        // memberMsgFragment field must still work on the rebuilt instance.
        MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().recreate().get();

        inbox.findViewById(R.id.img_btn_member_msg).performClick();
        assertEquals(1, rows(inbox.memberMsgFragment, R.id.membermsg_recycler_view));
    }
}
