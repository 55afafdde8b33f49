/*
 * Shows the app preferences under a toolbar with an Up button. The contents of settings_frame are
 * replaced with PrefFragment through the platform fragment manager. It uses the same
 * activity_settings layout as the e-pay settings screen.
 */
package com.eltavo.tintinapp.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.fragment.PrefFragment;

/**
 * App settings (the drawer's 設定): hosts PrefFragment (a platform PreferenceFragment).
 */
public class SettingsActivity extends BaseActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("設定");
        }

        // Skipped on restore, since the fragment manager then restores the fragment it already
        // holds and another replace would throw it away.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_frame, new PrefFragment())
                    .commit();
        }
    }
}
