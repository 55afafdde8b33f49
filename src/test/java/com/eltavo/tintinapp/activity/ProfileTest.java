/*
 * Tests drive MemberActivity's password check into MemberInfoActivity and its per-field dialogs.
 * They verify the fake backend's "members" row for tintin01, the local Ecmember row and the
 * toasts. Each test starts on a fresh install with tintin01 logged in and the hub built, and
 * tearDown calls Phone.forgetStore. The type, press and select helpers all act on whatever
 * Phone.openDialog returns, so each must run while the intended dialog is the open one. Pressing
 * btn_confirm there hits the dialog's button, not the profile's own one. The POS sync tests rely
 * on the seeded data: tintin01 as seeded matches more than one POS account, and none once its
 * mobile is changed.
 */
package com.eltavo.tintinapp.activity;

import static com.eltavo.tintinapp.Phone.await;
import static com.eltavo.tintinapp.Phone.lastToast;
import static com.eltavo.tintinapp.Phone.openDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltavo.tintinapp.Phone;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.model.Ecmember;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import fakebackend.FakeBackend;

/** The member hub's password check and the profile edit it leads to. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private MemberActivity hub;

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
        Phone.logIn("tintin01", "abc12345");
        hub = Robolectric.buildActivity(MemberActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        Phone.forgetStore();
    }

    /**
     * Sets text on a view inside the open dialog; no looper idle, so text watchers run
     * synchronously or not at all before the next step.
     */
    private static void type(int id, String text) {
        ((TextView) openDialog().findViewById(id)).setText(text);
    }

    private static void press(int id) {
        openDialog().findViewById(id).performClick();
    }

    /**
     * Selects the spinner entry whose string value equals entry (the last one if several match,
     * none if no match). It then idles the looper so the selection listener reacts before the next
     * step, as the district choice after the city needs.
     */
    private static void select(int id, String entry) {
        Spinner sp = openDialog().findViewById(id);
        for (int i = 0; i < sp.getCount(); i++) if (entry.equals(String.valueOf(sp.getItemAtPosition(i)))) sp.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The hub drops taps that come within a second of the last one. */
    private void tapInfo() {
        // Moves the clock 1.1 s forward, past the one-second window, so this tap is not dropped
        // after setup or an earlier tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        hub.findViewById(R.id.img_btn_member_info).performClick();
    }

    /**
     * Enters the correct password and waits for the hub to start its next screen.
     * MemberInfoActivity is built from that exact intent so its extras carry over.
     */
    private MemberInfoActivity openProfile() throws Exception {
        tapInfo();
        type(R.id.txt_pw, "abc12345");
        press(R.id.btn_confirm);
        await(() -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent next = shadowOf(hub).getNextStartedActivity();
        return Robolectric.buildActivity(MemberInfoActivity.class, next).setup().get();
    }

    @Test
    public void editedProfileIsSavedOnTheServerAndInTheLocalRow() throws Exception {
        MemberInfoActivity profile = openProfile();
        // Each row opens its own field dialog; the server is checked only after the profile's own
        // btn_confirm at the end, once the screen is finishing.
        profile.findViewById(R.id.rlayout_mberinfo_name).performClick();
        type(R.id.txt_username, "王大明");
        press(R.id.btn_confirm);
        profile.findViewById(R.id.rlayout_mberinfo_address).performClick();
        select(R.id.sp_city, "基隆市");
        select(R.id.sp_city_code, "信義區");
        type(R.id.txt_address, "信二路1號");
        press(R.id.btn_confirm);
        profile.findViewById(R.id.rlayout_mberinfo_isedm).performClick();
        select(R.id.sp_isedm, "否");
        press(R.id.btn_confirm);
        profile.findViewById(R.id.btn_confirm).performClick();
        await(profile::isFinishing);

        assertEquals("更新成功", lastToast());
        Map<String, Object> server = FakeBackend.start().find("members", "mberno", "tintin01");
        assertEquals("王大明", server.get("name"));
        assertEquals("基隆市", server.get("city"));
        // Zipcode "201" was never typed; it follows from the city 基隆市 and district 信義區 chosen.
        assertEquals("201", server.get("zipcode"));
        // The spinner's "否" is stored on the server as "N".
        assertEquals("N", server.get("isedm"));
        Ecmember local = new EcmemberDao(profile).getAllEcmember();
        assertEquals("王大明", local.getName());
        assertEquals("201", local.getZipcode());
        assertEquals("信二路1號", local.getAddress());
    }

    @Test
    public void wrongPasswordKeepsTheCheckOpenAndBadFieldsAreRefused() throws Exception {
        tapInfo();
        type(R.id.txt_pw, "wrong999");
        press(R.id.btn_confirm);
        // A wrong password gives the failure toast and starts nothing. Cancel then closes the
        // check so openProfile's tap opens a fresh one.
        await(() -> "會員密碼驗證失敗, 請重試".equals(lastToast()));
        assertNull(shadowOf(hub).getNextStartedActivity());
        press(R.id.btn_cancel);

        MemberInfoActivity profile = openProfile();
        profile.findViewById(R.id.rlayout_mberinfo_email1).performClick();
        // The email check is asserted right after the click with no wait, so it happens on the
        // phone before any request.
        type(R.id.txt_email1, "not-a-mail");
        press(R.id.btn_confirm);
        assertEquals("無效的Email格式", lastToast());
        press(R.id.btn_cancel);
        profile.findViewById(R.id.rlayout_mberinfo_mobile).performClick();
        type(R.id.txt_mobile, "0987000111");
        // The typed number is planted in the server's row before confirming; the refusal leaves
        // the profile still showing the old 0912345678.
        FakeBackend.start().find("members", "mberno", "tintin01").put("mobile", "0987000111");
        press(R.id.btn_confirm);
        await(() -> "此手機號碼已被其他會員使用".equals(lastToast()));
        assertEquals("0912345678", ((TextView) profile.findViewById(R.id.txt_mberinfo_mobile)).getText().toString());
    }

    @Test
    public void posSyncWithSeveralPosAccountsBindsTheChosenOne() throws Exception {
        MemberInfoActivity profile = openProfile();
        profile.findViewById(R.id.txt_mberinfo_syncmber).performClick();
        ((androidx.appcompat.app.AlertDialog) openDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "有多個相同帳號，請選擇要綁定的帳號".equals(Phone.dialogText("alertTitle")));
        androidx.appcompat.app.AlertDialog list = (androidx.appcompat.app.AlertDialog) openDialog();
        // Picks the entry at position 1 of the chooser, which binds P0005678 on both the server
        // and the local row.
        list.getListView().performItemClick(list.getListView().getChildAt(1), 1, 1);
        list.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(profile::isFinishing);

        assertEquals("P0005678", FakeBackend.start().find("members", "mberno", "tintin01").get("pos_mberno"));
        assertEquals("P0005678", new EcmemberDao(profile).getAllEcmember().getPos_mberno());
    }

    @Test
    public void posSyncWithNoMatchFailsAndByRedCardBindsAtOnce() throws Exception {
        Map<String, Object> server = FakeBackend.start().find("members", "mberno", "tintin01");
        // With this mobile the sync finds no POS account, and the failure dialog is dismissed with
        // its positive button.
        server.put("mobile", "0900000000");
        MemberInfoActivity profile = openProfile();
        profile.findViewById(R.id.txt_mberinfo_syncmber).performClick();
        ((androidx.appcompat.app.AlertDialog) openDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "會員整合失敗".equals(Phone.dialogText("alertTitle")));
        ((androidx.appcompat.app.AlertDialog) openDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // Once a red card barcode is stored, the sync binds P0001234 straight away with no
        // chooser.
        android.preference.PreferenceManager.getDefaultSharedPreferences(hub).edit()
                .putString("PREF_REDCARD_BARCODE", "2900000012345").commit();
        profile.findViewById(R.id.txt_mberinfo_syncmber).performClick();
        ((androidx.appcompat.app.AlertDialog) openDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(profile::isFinishing);
        assertEquals("P0001234", new EcmemberDao(profile).getAllEcmember().getPos_mberno());
    }
}
