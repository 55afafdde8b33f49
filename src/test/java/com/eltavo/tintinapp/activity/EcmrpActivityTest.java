/*
 * Gift-record search tests. setUp resets the backend, restarts the local store, marks shops as
 * recently synced and saves two shops, so only the gift data is downloaded. search waits for the
 * download spinner to close, fills the two card-number fields, presses search, then waits for
 * either a list adapter or error text. rows binds each row by hand into a "gift|shop
 * (tel)|amount|status" string. await, rows and search are package-visible so EcmrpUseActivityTest
 * reuses them.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.model.ShopLocForm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** Gift records (EcmrpActivity with EcmrpRecFragment): a card number's records with gift, shop and status. */
@RunWith(RobolectricTestRunner.class)
public class EcmrpActivityTest {

    @Before
    public void setUp() throws Exception {
        FakeBackend.start().reset();
        BaseApplication app = Phone.restart();
        // shops synced today: the screen reads them from the local store and downloads only the gifts
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("PREF_LAST_SYNC_SHOP", System.currentTimeMillis() + 3600000L).commit();
        ShopDao shops = new ShopDao(app);
        // The backend's records refer to shop ids A01 and B01; the screen takes the shop names
        // from these local rows.
        shops.save(new ShopLocForm("A01", "丁丁重慶店", "", "", "", "", 0, false, "", "", false, 1, false, ""));
        shops.save(new ShopLocForm("B01", "丁丁板橋店", "", "", "", "", 0, false, "", "", false, 2, false, ""));
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    /**
     * Polls up to 300 times with 20 ms sleeps, idling the main looper each round, and returns
     * silently on timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each row's texts: gift, shop (tel), amount, status. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // The a != null test makes an unset adapter produce an empty list rather than an
        // exception.
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            // The holder is created on a throwaway FrameLayout with view type 0 and bound
            // directly, so the row does not depend on layout having run.
            RecyclerView.ViewHolder vh = a.onCreateViewHolder(new FrameLayout(list.getContext()), 0);
            a.onBindViewHolder(vh, i);
            rows.add(text(vh.itemView, R.id.txt_ecmrprec_name) + "|" + text(vh.itemView, R.id.txt_ecmrprec_shop_tel)
                    + "|" + text(vh.itemView, R.id.txt_ecmrprec_amount) + "|" + text(vh.itemView, R.id.txt_ecmrprec_status));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static List<String> search(EcmrpActivity activity, String part1, String part2) throws InterruptedException {
        // the gift names come from allitems, downloaded under a spinner
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) activity.findViewById(R.id.txt_search_cardno1)).setText(part1);
        ((EditText) activity.findViewById(R.id.txt_search_cardno2)).setText(part2);
        activity.findViewById(R.id.btn_ecmrprec_search).performClick();
        RecyclerView list = activity.findViewById(R.id.ecmrprec_search_recycler_view);
        TextView err = activity.findViewById(R.id.txt_err_msg);
        // Either outcome ends the wait: an adapter when there are records, or error text when
        // there are none.
        await(() -> list.getAdapter() != null || !err.getText().toString().isEmpty());
        // The list's visibility picks the result: the bound rows when the list is visible,
        // otherwise a one-element list holding the error text.
        return list.getVisibility() == View.VISIBLE ? rows(list) : List.of(err.getText().toString());
    }

    @Test
    public void cardNumberShowsItsRecordsInEachStatus() throws Exception {
        EcmrpActivity activity = Robolectric.buildActivity(EcmrpActivity.class).setup().get();
        // The card number is the two parts joined, "12" + "345678". The four expected rows and
        // their status texts are built by the screen from the seeded records for that card.
        assertEquals(List.of(
                "環保購物袋|丁丁板橋店 (0912345678)|兌換: 1組|2024-12-20 20:30:00登記但已取消兌換\n贈品缺貨, 已取消",
                "環保購物袋|丁丁重慶店 (0912345678)|兌換: 1組|已出貨",
                "環保購物袋|丁丁板橋店 (0912345678)|兌換: 1組|2024-11-20 18:40:00登記",
                "環保購物袋|丁丁重慶店 (0912345678)|兌換: 1組|2024-03-02兌換"), search(activity, "12", "345678"));
    }

    @Test
    public void unknownCardShowsNoRecords() throws Exception {
        EcmrpActivity activity = Robolectric.buildActivity(EcmrpActivity.class).setup().get();
        // A card with no records gets the empty message instead of a list.
        assertEquals(List.of("目前沒有兌換紀錄"), search(activity, "99", "999999"));
    }
}
