/*
 * Builds the takeout activity and checks that the first child of its content view has no children.
 * It then adds the shop fragment into android.R.id.content with commitNow, so the fragment's view
 * exists at once. After about half a second of main-looper idling, the fragment's list still has
 * no adapter and its error text stays GONE.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.fragment.EcTakoutShopFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fakebackend.FakeBackend;

/** Takeout as its code leaves it: an empty screen; its shop fragment asks for today's gifts and lists nothing. */
@RunWith(RobolectricTestRunner.class)
public class EcTakeoutActivityTest {

    @Before
    public void setUp() {
        FakeBackend.start().reset();
    }

    @Test
    public void takeoutScreenIsEmptyAndItsShopFragmentListsNothing() throws Exception {
        EcTakeoutActivity takeout = Robolectric.buildActivity(EcTakeoutActivity.class).setup().get();
        ViewGroup content = takeout.findViewById(android.R.id.content);
        // content.getChildAt(0) is the root the activity set as its content; a child count of 0
        // means nothing sits inside it.
        assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());

        EcTakoutShopFragment shop = new EcTakoutShopFragment();
        takeout.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shop).commitNow();
        // the reply comes and goes unused
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = shop.getView().findViewById(R.id.ecmrp_recycler_view);
        assertNull(list.getAdapter());
        assertEquals(View.GONE, shop.getView().findViewById(R.id.txt_err_msg).getVisibility());
    }
}
