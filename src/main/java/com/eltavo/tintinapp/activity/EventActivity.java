/*
 * Hosts an EventFragment in the event_frame container and sets up the action bar, drawer and
 * navigation view through inherited helpers. Any setup failure shows a retry message and finishes
 * the activity.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.fragment.EventFragment;

public class EventActivity extends BaseActivity {
    private static final String TAG = EventActivity.class.getSimpleName();
    private FragmentManager fragmentManager;
    private Fragment mcontent;
    private FragmentTransaction fragmentTransaction;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_event);

        try {
            activity = this;
            initFragment(savedInstanceState);
            initActionBar("EventActivity");
            initDrawer();
            initNavView();
        }
        catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateBadge runs on every resume, including returns from other screens.
        updateBadge();
    }

    private void initFragment(Bundle savedInstanceState) {
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would put a second copy in the container. On that path
        // the fragment fields stay null.
        if (savedInstanceState == null) {
            mcontent = new EventFragment();
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.event_frame, mcontent);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
