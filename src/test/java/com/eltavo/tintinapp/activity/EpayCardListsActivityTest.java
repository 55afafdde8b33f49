/*
 * Checks the bound-card list of EpayCardListsActivity for tintin01, who starts with two cards. The
 * tests make the second card the default and then delete it, confirming each change in a dialog
 * and checking it both on screen and in the backend's cards list. row forces a measure and layout
 * of the RecyclerView so its child rows exist to be read and clicked. The second test removes a
 * card on the server only, so the list still shows it and its deletion is refused.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltavo.tintinapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The bound cards: the latest first, set the default, delete (the default passes to the card left). */
@RunWith(RobolectricTestRunner.class)
public class EpayCardListsActivityTest extends EpayScreens {

    private static View row(EpayCardListsActivity a, int i) {
        RecyclerView list = a.findViewById(R.id.epay_card_recycler_view);
        // Views are not laid out unless asked; without this getChildAt returns null. measure(0, 0)
        // is unspecified, and 1000 by 2000 leaves room for both rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(i);
    }

    private static String rowText(EpayCardListsActivity a, int i, int id) {
        return ((TextView) row(a, i).findViewById(id)).getText().toString();
    }

    private String serverDefault() {
        for (Object c : (List<?>) epay("tintin01").get("cards")) {
            // Returns the cardno of the first server card flagged Y, or null when no card is
            // default.
            if ("Y".equals(((Map<?, ?>) c).get("isdefault"))) return (String) ((Map<?, ?>) c).get("cardno");
        }
        return null;
    }

    @Test
    public void setTheDefaultThenDeleteIt() throws Exception {
        login("tintin01");
        EpayCardListsActivity cards = open(EpayCardListsActivity.class, new Intent());
        await(() -> ((RecyclerView) cards.findViewById(R.id.epay_card_recycler_view)).getAdapter() != null && answered());
        assertEquals("**** **** **** 5678", rowText(cards, 0, R.id.txt_epay_cardno));
        assertEquals("設定為預設卡片", rowText(cards, 0, R.id.txt_epay_default));

        // Tapping the default icon on row 0 and confirming makes the 5678 card default; the other
        // row goes back to offering the setting.
        row(cards, 0).findViewById(R.id.img_epay_default).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(EpayScreens::answered);
        assertEquals("預設支付卡片設定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("預設卡片", rowText(cards, 0, R.id.txt_epay_default));
        assertEquals("設定為預設卡片", rowText(cards, 1, R.id.txt_epay_default));
        assertEquals("5242870000005678", serverDefault());

        // Deleting the card that is now default moves the default to the one card left, 1234, both
        // on screen and on the server.
        row(cards, 0).findViewById(R.id.img_epay_remove).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(EpayScreens::answered);
        assertEquals("綁定卡片已刪除", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((RecyclerView) cards.findViewById(R.id.epay_card_recycler_view)).getAdapter().getItemCount());
        assertEquals("**** **** **** 1234", rowText(cards, 0, R.id.txt_epay_cardno));
        assertEquals("預設卡片", rowText(cards, 0, R.id.txt_epay_default));
        assertEquals("4311950000001234", serverDefault());
    }

    @Test
    public void unknownCardIsRefused() throws Exception {
        login("tintin01");
        EpayCardListsActivity cards = open(EpayCardListsActivity.class, new Intent());
        await(() -> ((RecyclerView) cards.findViewById(R.id.epay_card_recycler_view)).getAdapter() != null && answered());
        ((List<?>) epay("tintin01").get("cards")).remove(0);

        // Row 1 is the card that was just removed from the server list, so its deletion is refused
        // and both rows stay.
        row(cards, 1).findViewById(R.id.img_epay_remove).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(EpayScreens::answered);
        assertEquals("錯誤:查無此綁定卡片", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((RecyclerView) cards.findViewById(R.id.epay_card_recycler_view)).getAdapter().getItemCount());
    }
}
