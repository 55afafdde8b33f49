/*
 * Inflates the takeout layout after the base setup and has no other behaviour of its own.
 */
package com.eltavo.tintinapp.activity;

import android.os.Bundle;

import com.eltavo.tintinapp.R;

// 線上點餐
public class EcTakeoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_ectakeout);
    }
}
