/*
 * Tests ShopActivity against FakeBackend. It covers shops stored through ShopDao, the region
 * spinner, the call dialog leading to a dial intent, and the map screen for a chosen shop. It also
 * covers reusing stored shops on a later open, the message when the server has none, a screen
 * destroyed while loading, and ShopLocManager refusing a malformed row. The backend is reset
 * before each test.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.ShopDao;
import com.eltavo.tintinapp.manager.ShopLocManager;
import com.eltavo.tintinapp.model.ShopLocForm;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import fakebackend.FakeBackend;

/** Shops: allshops kept in the shop table for the day, the region filter, the call dialog and the map. */
@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until the recycler exists, has an adapter and has at least one laid-out child, so
     * firstName can read row 0.
     */
    private static ShopActivity open() throws InterruptedException {
        ShopActivity shops = Robolectric.buildActivity(ShopActivity.class).setup().get();
        await(() -> {
            RecyclerView list = shops.findViewById(R.id.shop_recycler_view);
            return list != null && list.getAdapter() != null && list.getChildCount() > 0;
        });
        return shops;
    }

    /**
     * Reads only the first laid-out child, which is valid once a wait has seen children.
     */
    private static String firstName(ShopActivity shops) {
        RecyclerView list = shops.findViewById(R.id.shop_recycler_view);
        return ((TextView) list.getChildAt(0).findViewById(R.id.txt_shop_name)).getText().toString();
    }

    @Test
    public void southShopCanBeCalledAndShownOnTheMap() throws Exception {
        ShopActivity shops = open();
        // All four shops from the server are stored in the local table.
        assertEquals(4, new ShopDao(shops).getAllShops().size());

        MaterialSpinner region = shops.findViewById(R.id.sp_city);
        region.expand();
        // Entry 2 is the south region. The wait checks both the adapter count and the laid-out
        // children, since the list narrows to one shop.
        region.getListView().performItemClick(null, 2, 2);
        RecyclerView list = shops.findViewById(R.id.shop_recycler_view);
        await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("南部", region.getText().toString());
        assertEquals("丁丁高雄中正店", firstName(shops));

        list.getChildAt(0).findViewById(R.id.txt_shop_tel).performClick();
        AlertDialog call = (AlertDialog) ShadowDialog.getLatestDialog();
        call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's click runs through the main looper, so it is idled before the dial
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(shops).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the space after tel: together with the shop's number.
        assertEquals("tel: 07-22251234", dial.getDataString());

        // Clicking the row starts ShopMapActivity with the shop as a ShopLocForm parcel whose shop
        // number is D01.
        list.getChildAt(0).findViewById(R.id.rrlayout).performClick();
        Intent map = shadowOf(shops).getNextStartedActivity();
        assertEquals(ShopMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("D01", ((ShopLocForm) map.getParcelableExtra("ShopLocform")).getShop_no());

        ShopMapActivity shown = Robolectric.buildActivity(ShopMapActivity.class, map).setup().get();
        assertEquals("丁丁高雄中正店", shown.getSupportActionBar().getTitle().toString());
        // The map fragment's view is read as a group of text lines. The first line holds name,
        // address and coordinates, and the second the camera at those coordinates with zoom 16.
        ViewGroup lines = (ViewGroup) shown.getSupportFragmentManager().findFragmentById(R.id.shop_map).getView();
        assertEquals("丁丁高雄中正店 高雄市苓雅區中正一路100號 (22.6273,120.3014)",
                ((TextView) lines.getChildAt(0)).getText().toString());
        assertEquals("camera: (22.6273,120.3014) zoom 16.0", ((TextView) lines.getChildAt(1)).getText().toString());
    }

    @Test
    public void shopsOfTheDayComeFromTheTable() throws Exception {
        open();
        // The server is emptied after the first load, yet a second open still lists shops, so they
        // are read from the stored table.
        FakeBackend.start().rows("shops").clear();
        assertEquals("丁丁重慶店", firstName(open()));
    }

    @Test
    public void noShopOnTheServerShowsTheReason() throws Exception {
        // With no shops on the server and none stored, the error view shows the reason.
        FakeBackend.start().rows("shops").clear();
        ShopActivity shops = Robolectric.buildActivity(ShopActivity.class).setup().get();
        TextView err = shops.findViewById(R.id.txt_err_msg);
        await(() -> err.getText().length() > 0);
        assertEquals("查無分店資訊", err.getText().toString());
    }

    @Test
    public void leavingWhileShopsLoadKeepsTheApp() throws Exception {
        ActivityController<ShopActivity> screen;
        synchronized (FakeBackend.start()) { // holds the reply until the screen is gone
            screen = Robolectric.buildActivity(ShopActivity.class).setup();
            // The screen is destroyed while the reply is held back, and the reply is handled only
            // after the lock is released.
            screen.pause().stop().destroy();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.get());
        // The sync time defaults to 0, so any positive value means the reply was handled after the
        // screen was gone, and the four shops were still saved.
        await(() -> prefs.getLong("PREF_LAST_SYNC_SHOP", 0) > 0);
        assertEquals(4, new ShopDao(screen.get()).getAllShops().size());
    }

    @Test
    public void oneBadShopFailsTheList() {
        // A row with only id and name makes the whole parse return null, not a shorter list.
        assertNull(new ShopLocManager().JSONgetShops("{\"rows\":[{\"id\":\"1\",\"name\":\"a\"}]}"));
    }
}
