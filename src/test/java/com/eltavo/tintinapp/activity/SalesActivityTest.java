/*
 * Tests SalesActivity against FakeBackend. It reads the item names shown in the grid, the catalogs
 * stored through MagItemCatalogDao, an item's browser intent, the catalog spinner, keyword search,
 * and recreating the screen while a request is open. The backend is reset before each test. The
 * screen is kept as an ActivityController so tests can recreate it the way a rotation would.
 * Waiting uses a local poll that sleeps and drains the main looper, which lets background replies
 * land and their posted work run.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.dao.MagItemCatalogDao;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** Sales: catalogs kept in ecmcatalogs, the items of a catalog, keyword search, an item opens the browser. */
@RunWith(RobolectricTestRunner.class)
public class SalesActivityTest {

    /**
     * Kept so tests can call recreate. After that, sales and grid must be fetched again from the
     * new instance.
     */
    private ActivityController<SalesActivity> screen;
    private SalesActivity sales;
    private RecyclerView grid;

    @Before
    public void open() throws Exception {
        FakeBackend.start().reset();
        screen = Robolectric.buildActivity(SalesActivity.class).setup();
        sales = screen.get();
        await(() -> sales.findViewById(R.id.sales_recycle_view) != null);
        grid = sales.findViewById(R.id.sales_recycle_view);
    }

    /**
     * Polls up to 300 times, 20 ms apart (about 6 s), idling the main looper each round. It
     * returns quietly on timeout, so the assertion after it reports the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The names shown once load-more has revealed the given number of items. */
    private String shown(int items) throws InterruptedException {
        // Waits for exactly that many names. The isEmpty check matters because splitting an empty
        // string gives one element, so shown(1) would otherwise pass on an empty grid.
        await(() -> names().split(",").length == items && !names().isEmpty());
        return names();
    }

    /**
     * Joins the names of laid-out children only, so items not yet bound are missing. Children
     * without a name view are skipped.
     */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.txt_sales_name);
            if (name != null) names.append(names.length() > 0 ? "," : "").append(name.getText());
        }
        return names.toString();
    }

    @Test
    public void catalogItemsAndAnItemsPageInTheBrowser() throws Exception {
        // The three catalogs are stored locally once the screen has loaded.
        assertEquals(3, new MagItemCatalogDao(sales).getAllCatalogs().size());
        assertEquals("維他命C發泡錠 20錠,綜合維他命 60錠,保濕化妝水 200ml", shown(3));

        // Position 1 is the second item. Its page opens with an ACTION_VIEW intent whose data ends
        // in the item code 1002.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent browser = shadowOf(sales).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.shop.example/nec/product/detail/1002", browser.getDataString());

        MaterialSpinner catalogs = sales.findViewById(R.id.sp_catalog);
        catalogs.expand();
        // Picking entry 0 replaces the grid with a catalog of one item.
        catalogs.getListView().performItemClick(null, 0, 0);
        assertEquals("葉黃素 30粒", shown(1));
    }

    @Test
    public void catalogPickStillWorksAfterRotation() throws Exception {
        shown(3);
        // recreate hands back a new activity, so the grid must be looked up again.
        sales = screen.recreate().get();
        grid = sales.findViewById(R.id.sales_recycle_view);
        shown(3);
        MaterialSpinner catalogs = sales.findViewById(R.id.sp_catalog);
        catalogs.expand();
        catalogs.getListView().performItemClick(null, 0, 0);
        assertEquals("葉黃素 30粒", shown(1));
    }

    @Test
    public void searchAnsweredAfterRotationDoesNotCrashTheNewScreen() throws Exception {
        shown(3);
        List<Request<?>> answered = new ArrayList<>();
        // Records every request the shared queue finishes, which shows when the search from before
        // rotation has been answered.
        BaseApplication.getInstance().getRequestQueue().addRequestFinishedListener(answered::add);
        MenuItem item = ((Toolbar) sales.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        synchronized (FakeBackend.start()) { // the backend answers nothing until the screen is recreated
            ((SearchView) item.getActionView()).setQuery("眼霜", true);
            sales = screen.recreate().get();
        }
        await(() -> !answered.isEmpty()); // the search of the screen before rotation is answered
        // The new screen must still be running after the old screen's answer arrives.
        assertFalse(sales.isFinishing());
    }

    @Test
    public void searchNeedsTwoCharactersAndMatchesNames() throws Exception {
        shown(3);
        MenuItem item = ((Toolbar) sales.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // A one-character query is ignored, so the keyword label stays empty; it is checked with
        // no wait.
        search.setQuery("霜", true);
        assertEquals("", ((TextView) sales.findViewById(R.id.txt_sales_pattern)).getText().toString());

        // Two of the three items contain the keyword, and the label shows it.
        search.setQuery("維他命", true);
        assertEquals("維他命C發泡錠 20錠,綜合維他命 60錠", shown(2));
        assertEquals("關鍵字：維他命", ((TextView) sales.findViewById(R.id.txt_sales_pattern)).getText().toString());

        // A keyword with no match shows the error view with its message instead of items.
        search.setQuery("眼霜", true);
        TextView err = sales.findViewById(R.id.txt_err_msg);
        await(() -> err.getVisibility() == View.VISIBLE);
        assertEquals("關鍵字\"眼霜\"無品項", err.getText().toString());
    }
}
