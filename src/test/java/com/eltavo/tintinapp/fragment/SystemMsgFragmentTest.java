/*
 * Feeds push messages through FcmService.onMessageReceived, the way the app receives them. It then
 * attaches SystemMsgFragment to a bare FragmentActivity and checks either the list's item count or
 * the empty-list text. Only the local store is reset before each test; the backend is not used
 * here.
 */
package com.eltavo.tintinapp.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.service.FcmService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The system notices list (hosted by the host, as nothing in the app hosts it): "system" topic messages. */
@RunWith(RobolectricTestRunner.class)
public class SystemMsgFragmentTest {

    @Before
    public void setUp() throws Exception {
        // A fresh store holds no notices from earlier tests, which the empty-list test relies on.
        Phone.freshStore();
    }

    private static SystemMsgFragment show() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SystemMsgFragment fragment = new SystemMsgFragment();
        // commitNow attaches the fragment synchronously, so getView is non-null when show returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void listsSystemNotices() throws Exception {
        // Each message goes through its own new service instance. The "from" topic path decides
        // whether it counts as a system notice.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage("/topics/system",
                Map.of("title", "系統維護", "body", "今晚系統維護", "msgid", "S1")));
        // An event-topic message, which the system list must leave out.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage("/topics/event",
                Map.of("title", "週末特賣", "body", "全館九折", "msgid", "E1")));

        RecyclerView list = show().getView().findViewById(R.id.systemmsg_recycler_view);
        Phone.await(() -> list.getAdapter() != null);
        // Of the two messages, only the one from /topics/system is listed, so the count is 1.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void noNoticesSaysSo() throws Exception {
        TextView empty = show().getView().findViewById(R.id.txt_fcm_empty);
        // The empty text is set after loading, so the wait watches its length.
        Phone.await(() -> empty.getText().length() > 0);
        assertEquals("目前沒有系統公告", empty.getText().toString());
    }
}
