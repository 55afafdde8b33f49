/*
 * Shows event messages and member messages as two fragments in msg_frame, switched by two buttons.
 * initFragment adds the event fragment on first creation or recovers the restored fragments.
 * initObjView then wires the buttons and fills any missing fragment field, and switchContent hides
 * the current fragment and adds or shows the chosen one. mcontent tracks the fragment on screen,
 * and the all-read menu action uses it to pick which list to mark.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.fragment.EventMsgFragment;
import com.eltavo.tintinapp.fragment.MemberMsgFragment;
import com.eltavo.tintinapp.utility.BitmapUtils;
import com.eltavo.tintinapp.utility.Utility;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MessageActivity";
    private Context context;
    private Activity activity;
    /**
     * Back-arrow bitmap kept so onDestroy can recycle it.
     */
    private Bitmap bitmap;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * The fragment currently shown in msg_frame; switchContent hides it before showing another,
     * and doAllMessageReaded sends the all-read action to it.
     */
    private Fragment mcontent;

    /**
     * One instance per tab is kept and reused, so switching back shows the earlier fragment
     * instead of a new one.
     */
    MemberMsgFragment memberMsgFragment;
    EventMsgFragment eventMsgFragment;

    Button img_btn_event_msg, img_btn_member_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_message);

        try {
            this.context = this.getApplicationContext();
            this.activity = this;

            // Init Fragment
            initFragment(savedInstanceState);

            initObjView();
            initSelfActionBar();
        }
        catch(Exception e) {
            String errmsg = (e.getMessage() != null ? e.getMessage() : "error");
            Log.e(TAG, errmsg);
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // Home pops one fragment back-stack entry if there is one, and otherwise behaves like
            // the Back key.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            }
            else {
                getFragmentManager().popBackStack();
            }
        }
        else
        if (item.getItemId() == R.id.action_all_readed) {
            doAllMessageReaded();
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    public void initObjView() {

        img_btn_event_msg = (Button) findViewById(R.id.img_btn_event_msg);
        img_btn_member_msg = (Button) findViewById(R.id.img_btn_member_msg);

        img_btn_event_msg.setOnClickListener(this);
        img_btn_member_msg.setOnClickListener(this);

        // The event tab starts highlighted, blue for the chosen tab and grey for the other,
        // matching the fragment that initFragment adds first.
        img_btn_event_msg.setTextColor(getResources().getColor(R.color.tintin_blue_29));
        img_btn_member_msg.setTextColor(getResources().getColor(R.color.md_grey_400));


        if (memberMsgFragment == null) memberMsgFragment = new MemberMsgFragment();
        // On first creation mcontent is the EventMsgFragment already added, so it is reused here
        // rather than creating a second, detached instance.
        if (eventMsgFragment == null) eventMsgFragment = mcontent instanceof EventMsgFragment ? (EventMsgFragment) mcontent : new EventMsgFragment();

    }

    private void doAllMessageReaded() {

        // fragmentManager is set by initFragment or by switchContent. Until then this does
        // nothing.
        if (fragmentManager != null) {

            Fragment fragment = mcontent;
            if (fragment instanceof EventMsgFragment) {
                EventMsgFragment f = (EventMsgFragment) fragment;
                f.setAllMsgReaded();
            }
            else
            if (fragment instanceof MemberMsgFragment) {
                MemberMsgFragment f = (MemberMsgFragment) fragment;
                f.setAllMsgReaded();
            }
        }
    }

    private void initSelfActionBar() {

        //下面程式碼可修改Android系統預設的Toolbar[Back]小圖示改成自訂的圖片
        //設定 toolbar 取代 actionBar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.default_toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            int suit_icon_length = Utility.getSuitableIconLength(this);
            //系統會根據螢幕dpi，選取合適大小的圖
            bitmap = BitmapUtils.decodeSampledBitmapFromResource(this.getResources(),
                    R.drawable.ic_back_arrow, suit_icon_length, suit_icon_length);
            BitmapDrawable dw =  new BitmapDrawable(this.getResources(), bitmap);
            getSupportActionBar().setHomeAsUpIndicator(dw);
        }
    }

    private void initFragment(Bundle savedInstanceState) {

        // Adds a fragment only on first creation. After recreation the fragment manager restores its own
        // fragments, and adding one again would stack a duplicate in msg_frame.
        if (savedInstanceState == null) {

            mcontent = new EventMsgFragment();
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.msg_frame, mcontent);
            fragmentTransaction.commit();

        }
        else {
            fragmentManager = getSupportFragmentManager();
            mcontent = fragmentManager.findFragmentById(R.id.msg_frame);
            // After recreation the fields are empty, so each restored fragment is matched back to
            // its field by type, and the visible one in msg_frame becomes mcontent. A hidden tab
            // stays hidden until it is switched to.
            for (Fragment f : fragmentManager.getFragments()) {
                if (f instanceof EventMsgFragment) eventMsgFragment = (EventMsgFragment) f;
                else if (f instanceof MemberMsgFragment) memberMsgFragment = (MemberMsgFragment) f;
                if (f.getId() == R.id.msg_frame && !f.isHidden()) mcontent = f;
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Until initFragment has set fragmentManager, the buttons do nothing.
        if (fragmentManager == null)
            return;

        // Transact using fragmentmanager
        if(v.getId() == R.id.img_btn_event_msg) {

            img_btn_event_msg.setTextColor(getResources()
                    .getColor(R.color.tintin_blue_29));
            img_btn_member_msg.setTextColor(getResources()
                    .getColor(R.color.md_grey_400));
            // mcontent is passed as the fragment to hide.
            switchContent(mcontent, eventMsgFragment);
        }
        else if(v.getId() == R.id.img_btn_member_msg) {

            img_btn_event_msg.setTextColor(getResources()
                    .getColor(R.color.md_grey_400));
            img_btn_member_msg.setTextColor(getResources()
                    .getColor(R.color.tintin_blue_29));
            switchContent(mcontent, memberMsgFragment);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.message_menu, menu);
        // Returning true displays the inflated menu, which holds the all-read item handled in
        // onOptionsItemSelected.
        return true;
    }

    private void switchContent(Fragment from, Fragment to) {
        // Tapping the current tab does nothing. On the first tap of the member tab,
        // memberMsgFragment is not yet added, so the event fragment is hidden and the member
        // fragment is added. Tapping the event tab next hides the member fragment and shows the
        // already-added event fragment.
        if (mcontent != to) {
            mcontent = to;
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            if (!to.isAdded()) { // 先判断是否被Add过
                fragmentTransaction.hide(from).add(R.id.msg_frame, to).commit(); // 隐藏当前的Fragment,增加下一个到Activity中
            } else {
                fragmentTransaction.hide(from).show(to).commit(); // 隐藏当前的Fragment,显示下一个
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen returns to the foreground, not only at creation.
        updateBadge();
    }

    @Override
    protected void onDestroy() {

        // Frees the back-arrow pixels; bitmap is null when the action bar was not set up.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        super.onDestroy();
    }

}
