/*
 * Resets the backend and the app's local store before each test and logs in offline. It then opens
 * the coupon list screen and reads every row by binding it through the list's own adapter,
 * comparing each row's name and deadline text with the expected list. It also waits for two
 * backend changes that opening the screen causes: one coupon's status and another's reserve2
 * field. The store is dropped after each test, so no coupon state carries into the next one.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import fakebackend.FakeBackend;

/** My coupons (TicketActivity with TicketFragment): each coupon with its dates or state; a lapsed one is reported. */
@RunWith(RobolectricTestRunner.class)
public class TicketActivityTest {

    @Before
    public void setUp() throws Exception {
        // The backend goes back to its starting rows first, so the coupons the list shows are
        // always the same set.
        FakeBackend.start().reset();
        Phone.freshStore();
        Phone.logInOffline();
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    /** Each row's texts: name, then dates or state. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Rows are bound by hand instead of read from laid-out children, so every item is read
        // even if the RecyclerView has not laid it out on screen. The unchecked cast lets
        // onBindViewHolder accept the holder created here.
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Each row gets a fresh holder under a new FrameLayout parent, and the code assumes a
            // single view type 0. Because no holder is reused, no text carries over from an
            // earlier row.
            RecyclerView.ViewHolder vh = a.onCreateViewHolder(new FrameLayout(list.getContext()), 0);
            a.onBindViewHolder(vh, i);
            // The title and deadline texts are joined with '|' so each row becomes one string,
            // matching the form of the expected entries.
            rows.add(text(vh.itemView, R.id.txt_ticket_title) + "|" + text(vh.itemView, R.id.txt_ticket_deadline));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachCouponsStateAndExpiresALapsedOne() throws Exception {
        TicketActivity activity = Robolectric.buildActivity(TicketActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ticket_recycler_view);
        // The adapter is attached only after loading, so the test waits for it before reading
        // rows.
        Phone.await(() -> list.getAdapter() != null);
        // The expected order is the adapter's: the three usable coupons with their date range come
        // first, then the others with only their state text.
        assertEquals(List.of(
                "滿299折50元|使用期限：01/01～12/31",
                "保健食品9折|使用期限：01/01～12/31",
                "維他命C提貨券|使用期限：01/01～12/31",
                "滿299折50元|已過期",
                "保健食品9折|已兌換",
                "週年慶折價券|已過期",
                "滿299折50元|已於他處兌換",
                "保健食品9折|兌換失敗"), rows(list));
        // the activated coupon whose use window ran out is reported expired, the failed report of a used one is re-sent
        Phone.await(() -> FakeBackend.str(FakeBackend.start().find("ecoupons", "eid", "E0004"), "status").equals("E")
                && FakeBackend.str(FakeBackend.start().find("ecoupons", "eid", "E0005"), "reserve2").isEmpty());
    }
}
