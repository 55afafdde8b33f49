/*
 * Opens the e-pay preference screen under a toolbar with an Up button. EpayPrefFragment is placed
 * into settings_frame through the platform fragment manager rather than the support one.
 */
package com.eltavo.tintinapp.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.fragment.EpayPrefFragment;

/**
 * E-pay settings: hosts EpayPrefFragment (a platform PreferenceFragment).
 */
public class EpaySettingsActivity extends BaseActivity {
    private static final String TAG = EpaySettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("電子支付設定");
        }

        // Runs only on first creation; after a rotation or restore, the platform fragment manager
        // brings the fragment back on its own, and replacing it again would swap in a fresh
        // instance.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_frame, new EpayPrefFragment())
                    .commit();
        }
    }
}
