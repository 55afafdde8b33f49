/*
 * Gives every screen that extends it a shared toolbar, navigation drawer and message badge. A
 * subclass calls initActionBar first, because it stores the toolbar that initDrawer hands to the
 * drawer toggle, and then calls initDrawer and initNavView, which return early when their views
 * are absent from the layout. The drawer rows and NAV_TARGETS share one index, so a tapped title
 * picks the screen to start. MemberActivity falls back to LoginActivity when getLoginMember finds
 * no member. The header name is refreshed on each drawer open, and the message action's title is
 * rewritten from a stored unread count whenever updateBadge rebuilds the menu.
 */
package com.eltavo.tintinapp.activity;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;

/**
 * Base of the app's screens: screenshot blocking, the toolbar, the navigation drawer of the main
 * sections (layouts with drawer_layout, toolbar and nav_view) and the unread-message badge.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Kept parallel to NAV_TARGETS: entry i is both drawer row i and the action-bar title for
     * NAV_TARGETS[i], so a new section must be added to both arrays at the same position.
     */
    private static final String[] NAV_TITLES = {"首頁", "會員專區", "活動訊息", "特價商品", "當期DM",
            "門市據點", "訊息中心", "門市評價", "聯絡我們", "設定"};
    /**
     * initActionBar matches screenName against these classes' simple names; for example
     * "SalesActivity" finds index 3 and the title 特價商品.
     */
    private static final Class<?>[] NAV_TARGETS = {MainActivity.class, MemberActivity.class,
            EventActivity.class, SalesActivity.class, DMActivity.class, ShopActivity.class,
            MessageActivity.class, RateActivity.class, ContactUsActivity.class, SettingsActivity.class};

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mNavList;
    /**
     * Set once, from the inflated header; being non-null also marks that the header is already in
     * the list, which keeps a repeated initNavView from adding a second one.
     */
    private TextView txt_nav_mber_name;

    /**
     * true blocks screenshots and the recents preview of this screen, false allows them.
     */
    public void disableSnapshot(boolean disable) {
        if (disable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * The layout's toolbar becomes the action bar, titled with the section of the screen named.
     */
    public void initActionBar(String screenName) {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        for (int i = 0; i < NAV_TARGETS.length; i++) {
            // A name that matches no class leaves whatever title the toolbar already has.
            if (NAV_TARGETS[i].getSimpleName().equals(screenName) && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(NAV_TITLES[i]);
            }
        }
    }

    public void initDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            return;
        }
        // Removing the previous toggle keeps a repeated call from leaving two listeners on the
        // drawer.
        if (mDrawerToggle != null) {
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        }
        // Uses mToolbar, so initActionBar must have run for the drawer icon to sit on this
        // screen's toolbar.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.nav_drawer_open, R.string.nav_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Re-reads the member each time the drawer opens, so a login or logout made on
                // another screen shows here.
                updateNavMberInfo();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the icon to whether the drawer is currently open.
        mDrawerToggle.syncState();
    }

    public void initNavView() {
        mNavList = findViewById(R.id.nav_view);
        if (mNavList == null) {
            return;
        }
        if (txt_nav_mber_name == null) {
            View header = getLayoutInflater().inflate(R.layout.nav_header, mNavList, false);
            txt_nav_mber_name = header.findViewById(R.id.txt_nav_mber_name);
            // The false flag makes the header take a list position without being clickable as a
            // row.
            mNavList.addHeaderView(header, null, false);
        }
        mNavList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, NAV_TITLES));
        mNavList.setOnItemClickListener((parent, view, position, id) -> {
            // Positions include the header rows, so with one header, position 1 maps to index 0
            // (首頁) and position 0 to -1.
            int index = position - mNavList.getHeaderViewsCount();
            closeLayDrawer();
            // A negative index is the header; tapping the current screen's own entry only closes
            // the drawer.
            if (index < 0 || NAV_TARGETS[index] == getClass()) {
                return;
            }
            Class<?> target = NAV_TARGETS[index];
            // The member area needs a logged-in member, otherwise the login screen opens instead.
            if (target == MemberActivity.class && getLoginMember() == null) {
                target = LoginActivity.class;
            }
            Intent intent = new Intent(this, target);
            if (target == MainActivity.class) {
                // With CLEAR_TOP, when a MainActivity is already in the task the screens above it
                // are finished instead of a second home being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
        });
        updateNavMberInfo();
    }

    /**
     * Shows the logged-in member's name (or number) in the drawer header.
     */
    public void updateNavMberInfo() {
        // Still null when initNavView has not inflated the header, as on a screen without
        // nav_view.
        if (txt_nav_mber_name == null) {
            return;
        }
        Ecmember ecmember = getLoginMember();
        if (ecmember == null) {
            txt_nav_mber_name.setText("尚未登入會員");
        } else if (ecmember.getName() != null && !ecmember.getName().isEmpty()) {
            txt_nav_mber_name.setText(ecmember.getName());
        } else {
            txt_nav_mber_name.setText(ecmember.getMberno());
        }
    }

    /**
     * After a login or logout: the drawer header follows the member state.
     */
    public void refreshMemberTitle() {
        updateNavMberInfo();
    }

    public boolean isLayDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void closeLayDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Rebuilds the options menu, whose message action (if the screen has one) then shows the
     * unread count.
     */
    public void updateBadge() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_message);
        if (item != null) {
            // The count is read from the default shared preferences under PREF_NOTIFY_BADGE; 0 or
            // less shows the bare title.
            int badge = PreferenceManager.getDefaultSharedPreferences(this).getInt("PREF_NOTIFY_BADGE", 0);
            // Strips any earlier " (n)" suffix first so repeated rebuilds don't stack counts:
            // "Messages (3)" with badge 5 becomes "Messages (5)", and with badge 0 it becomes
            // "Messages".
            String title = String.valueOf(item.getTitle()).replaceFirst(" \\(\\d+\\)$", "");
            item.setTitle(badge > 0 ? title + " (" + badge + ")" : title);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Up goes back, once: screens that handle Up themselves and then call super have already left.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isFinishing()) {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The member row when logged in (session flag, stored member with a number), else null.
     */
    private Ecmember getLoginMember() {
        try {
            // Needs both the session flag and a stored member with a non-empty number; if either
            // is missing the result is null.
            if (new SessionManager(getApplicationContext()).isLoggedIn()) {
                Ecmember ecmember = new EcmemberDao(getApplicationContext()).getAllEcmember();
                if (ecmember != null && ecmember.getMberno() != null && !ecmember.getMberno().isEmpty()) {
                    return ecmember;
                }
            }
        } catch (Exception e) {
            // Any failure while reading the session or the member table is logged and treated as
            // not logged in.
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
        return null;
    }
}
