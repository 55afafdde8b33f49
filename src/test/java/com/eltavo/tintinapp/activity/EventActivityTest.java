/*
 * Opens the events screen against a reset fake backend and checks three things: the rows it lists,
 * the error it shows when there are none, and that EventManager's parser rejects a whole list when
 * one row lacks fields.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.manager.EventManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** Events: today's running events by order, a row opens its page; one bad row or no event is an error. */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

    @Before
    public void setUp() {
        // Each test starts from the fake backend's seeded data, which the first test expects to
        // hold two running events.
        FakeBackend.start().reset();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times, 20 ms apart (about six seconds), idling the main looper so
        // replies reach the screen; on timeout it returns quietly and leaves the assertions to
        // fail.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runningEventsAreListedByOrderAndOpenTheirPage() throws Exception {
        EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
        RecyclerView list = events.findViewById(R.id.event_recycler_view);
        // Child count is the number of rows laid out, so this waits for both rows to be drawn, not
        // just loaded.
        await(() -> list.getChildCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("保健品第二件五折", ((TextView) first.findViewById(R.id.txt_event_name)).getText().toString());
        // Dates show the start and end as month-day, joined by a full-width tilde.
        assertEquals("01-01～06-30", ((TextView) first.findViewById(R.id.txt_event_date)).getText().toString());
        first.performClick();
        Intent web = shadowOf(events).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.store.example/event/health", web.getStringExtra("webUrl"));
    }

    @Test
    public void noRunningEventShowsTheReason() throws Exception {
        // With no events the server answers 404, and the screen shows the status and reason in its
        // error text.
        FakeBackend.start().rows("events").clear();
        EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
        TextView err = events.findViewById(R.id.txt_err_msg);
        await(() -> err.getVisibility() == View.VISIBLE);
        assertEquals("錯誤: 404, 原因: 目前沒有活動", err.getText().toString());
    }

    @Test
    public void oneRowMissingAFieldFailsTheWholeList() {
        // The second row has only name, enabled and order; the missing fields make the parser
        // return null for the whole list rather than drop that row.
        String rows = "{\"rows\":[{\"name\":\"a\",\"enabled\":true,\"order\":1,\"iconurl\":\"i\",\"actionurl\":\"u\","
                + "\"rundate\":\"r\",\"deadline\":\"d\"},{\"name\":\"b\",\"enabled\":true,\"order\":2}]}";
        assertNull(new EventManager().JSONgetTodayEvent(rows));
    }
}
