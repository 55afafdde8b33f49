/*
 * Drives the transaction records screen against the fake backend and reads what its list shows
 * back as one string per screen state. Records get there in two ways: a real payment made through
 * a pay barcode and PaySupport.pos, or a transactions row written straight into the fake backend
 * by toppedUp. open() builds the screen and waits for a first non-null reading. reload() then
 * performs a tab tap or a period pick and waits until that reading changes, so it must be called
 * after open(). The checks cover the tab, the period spinner, a refund label and a log-in made
 * while the screen is open.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.PaySupport.await;
import static com.eltavo.tintinapp.PaySupport.pos;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.PaySupport;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.manager.EchealthManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import fakebackend.FakeBackend;

/** The transaction records (EpayRecordActivity): the server's own record of payments, by kind and period. */
@RunWith(RobolectricTestRunner.class)
public class EpayRecordActivityTest {

    /**
     * The screen under test; open() and the last test set it, and shown() reads its views.
     */
    private EpayRecordActivity records;

    @Before
    public void setUp() throws Exception {
        // Every test starts from PaySupport.loggedIn(); the last test turns the session off again
        // before it opens the screen.
        PaySupport.loggedIn();
    }

    @After
    public void tearDown() throws Exception {
        PaySupport.forgetStore();
    }

    private void open() throws Exception {
        records = Robolectric.buildActivity(EpayRecordActivity.class).setup().get();
        // Returns once the list shows rows or the empty message, so later readings start from a
        // settled screen.
        await(() -> shown() != null);
    }

    /** What the list shows: its rows' store and amount, or the empty message; null while loading. */
    private String shown() {
        RecyclerView rows = records.findViewById(R.id.epayresult_recycler_view);
        TextView err = records.findViewById(R.id.txt_err_msg);
        // The message wins over rows: when it is visible, its text (such as 無交易紀錄) is the whole
        // reading.
        if (err.isShown()) return err.getText().toString();
        // No adapter or an empty one counts as still loading and yields null, which await keeps
        // waiting through.
        if (rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0) return null;
        StringBuilder s = new StringBuilder();
        // Only rows laid out as children are read, each as store, kind and amount; for example, a
        // 300 payment at 丁丁板橋店 reads 丁丁板橋店 健康金支付 - $ 300;.
        for (int i = 0; i < rows.getChildCount(); i++) {
            s.append(text(rows.getChildAt(i), R.id.txt_epayrec_store)).append(' ')
                    .append(text(rows.getChildAt(i), R.id.txt_epayrec_type)).append(' ')
                    .append(text(rows.getChildAt(i), R.id.txt_epayrec_amount)).append(';');
        }
        return s.toString();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the list shows once it has changed after the action. */
    private String reload(Runnable action) throws Exception {
        String before = shown();
        action.run();
        // The supplier yields null while the reading equals the one taken before the action, so
        // the wait ends on the first different reading and returns it; before is non-null only
        // because open() has already waited.
        return await(() -> before.equals(shown()) ? null : shown());
    }

    @Test
    public void aHealthFundPaymentIsListedUnderItsTab() throws Exception {
        // A one-element array lets the callback, which runs later, hand the barcode out of the
        // anonymous class.
        String[] barcode = new String[1];
        new EchealthManager(RuntimeEnvironment.getApplication()).getPayBarcode("tintin01", "0", new VolleyCallback() {
            public void onSuccess(Object result) { barcode[0] = ((JSONObject) result).optString("BarCode"); }
            public void onFailure(String result) { }
            public void on404Failure(String result) { }
        });
        // The payment is made at store code B01, and the list shows it under the store's name, not
        // its code.
        pos("pay", "barcode", await(() -> barcode[0]), "amount", "300", "store", "B01");

        open();
        // The tab open at start does not list the health fund payment; the tab button does.
        assertEquals("無交易紀錄", shown());
        assertEquals("丁丁板橋店 健康金支付 - $ 300;", reload(() -> records.findViewById(R.id.img_btn_echealth_rec).performClick()));
    }

    /** A health-fund top-up of 100 recorded the given number of months ago. */
    private static void toppedUp(int monthsAgo, String store) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, -monthsAgo);
        Map<String, Object> t = new LinkedHashMap<>();
        // The id is 10 plus the months, so rows made for 1 and 4 months get 11 and 14 and stay
        // distinct.
        t.put("id", (long) (10 + monthsAgo));
        t.put("mberno", "tintin01");
        // The date is the current time moved back by whole months, in the format the backend
        // keeps.
        t.put("transdt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN).format(when.getTime()));
        // Kind H with trade type S is what the list labels 健康金儲值.
        t.put("rectype", "H");
        t.put("rectradetype", "S");
        for (String k : new String[]{"amount", "bonus", "ecpoint", "transamount"}) t.put(k, 100L);
        t.put("transresultcode", "0000");
        t.put("transresultmsg", "儲值成功");
        t.put("transsname", store);
        // The row goes straight into the fake backend's transactions, skipping any payment flow.
        FakeBackend.start().rows("transactions").add(t);
    }

    @Test
    public void thePeriodChosenBoundsTheListedMonths() throws Exception {
        toppedUp(1, "上月店");
        toppedUp(4, "四月前店");
        open();
        // The period shown at first covers the 1-month-old row but not the 4-month-old one.
        assertEquals("上月店 健康金儲值 $ 100;", reload(() -> records.findViewById(R.id.img_btn_echealth_rec).performClick()));

        MaterialSpinner period = records.findViewById(R.id.sp_period);
        assertEquals("上月店 健康金儲值 $ 100;四月前店 健康金儲值 $ 100;",
                reload(() -> period.getListView().performItemClick(null, 1, 1)));
        assertEquals("近6個月", period.getText().toString());
    }

    @Test
    public void aRefundCancelOfACardPaymentIsLabelledSo() throws Exception {
        toppedUp(1, "上月店");
        // Recasting the first transactions row as kind P, trade type B turns its label into
        // 丁丁PAY退款取消, with a minus before the amount.
        FakeBackend.start().rows("transactions").get(0).putAll(Map.of("rectype", "P", "rectradetype", "B"));
        open();
        // Read without a tab tap, because the tab open at start lists this kind.
        assertEquals("上月店 丁丁PAY退款取消 - $ 100;", shown());
    }

    @Test
    public void loggingInFromTheRecordsScreenListsTheRecords() throws Exception {
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(false);
        // Built while logged out, so the first load has nothing to show for a member.
        ActivityController<EpayRecordActivity> screen = Robolectric.buildActivity(EpayRecordActivity.class).setup();
        records = screen.get();
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
        // Pausing and resuming after the session turns on makes the screen load again, this time
        // for the member.
        screen.pause().resume();
        assertEquals("無交易紀錄", await(this::shown));
    }
}
