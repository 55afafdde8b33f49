/*
 * Checks the DM pager screen against FakeBackend's dms rows. Each test resets the backend and may
 * edit the rows, then builds the activity and polls until the page label or the error text
 * appears. The page count and label follow the running DM's page range: four pages with the seeded
 * data, two once dmto is forced to 2. The last test calls DMManager.JSONgetTodayDM directly on a
 * reply string and expects null.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.manager.DMManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** The current DM: todayDM's page range becomes the pager's pages; no running DM shows the server's reason. */
@RunWith(RobolectricTestRunner.class)
public class DMActivityTest {

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    /**
     * Polls up to 300 times with 20 ms sleeps (about 6 seconds), idling the main looper each round
     * so that callbacks posted from background threads run. It returns without failing on timeout,
     * which leaves the asserts to report.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runningDmGivesOnePagePerNumber() throws Exception {
        DMActivity dm = Robolectric.buildActivity(DMActivity.class).setup().get();
        ViewPager pager = dm.findViewById(R.id.dm_view_pager);
        TextView pageno = dm.findViewById(R.id.txt_dm_pageno);
        await(() -> pageno.getText().length() > 0);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("1/4", pageno.getText().toString());
    }

    @Test
    public void lastOfTwoPagesKeepsTheWayBack() throws Exception {
        // Setting dmto to 2 on every row gives two pages, so item index 1 is the last page.
        FakeBackend.start().rows("dms").forEach(d -> d.put("dmto", 2L));
        DMActivity dm = Robolectric.buildActivity(DMActivity.class).setup().get();
        ViewPager pager = dm.findViewById(R.id.dm_view_pager);
        TextView pageno = dm.findViewById(R.id.txt_dm_pageno);
        await(() -> pageno.getText().length() > 0);
        // Passing false skips the smooth scroll, so the page change and its label update take
        // effect at once.
        pager.setCurrentItem(1, false);
        assertEquals("2/2", pageno.getText().toString());
        assertEquals(View.VISIBLE, dm.findViewById(R.id.rlayout_lpage).getVisibility());
        assertEquals(View.INVISIBLE, dm.findViewById(R.id.rlayout_rpage).getVisibility());
    }

    @Test
    public void noRunningDmShowsTheReason() throws Exception {
        // Removes each DM whose deadline string sorts after "2020" by plain string comparison, so
        // no running DM is left for the server to return.
        FakeBackend.start().rows("dms").removeIf(d -> d.get("deadline").toString().compareTo("2020") > 0);
        DMActivity dm = Robolectric.buildActivity(DMActivity.class).setup().get();
        TextView err = dm.findViewById(R.id.txt_err_msg);
        await(() -> err.getVisibility() == View.VISIBLE);
        assertEquals("錯誤: 404, 原因: 目前沒有當期DM", err.getText().toString());
    }

    @Test
    public void dmMissingAFieldIsNotParsed() {
        // The parser is called on a literal string, with no activity or backend involved.
        assertNull(new DMManager().JSONgetTodayDM("{\"theme\":\"t\",\"dmfrom\":1,\"dmto\":2,\"dmurl\":\"u\"}"));
    }
}
