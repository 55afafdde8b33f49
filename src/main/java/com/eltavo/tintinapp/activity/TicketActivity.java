/*
 * Opens the coupon list under a toolbar with an Up button. On first creation, TicketFragment is
 * added to ticket_frame through the support fragment manager.
 */
package com.eltavo.tintinapp.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.fragment.TicketFragment;

/**
 * The member's coupons: hosts TicketFragment, which closes this screen itself when there is no
 * login or no coupon.
 */
public class TicketActivity extends BaseActivity {
    private static final String TAG = TicketActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_ticket);

        Toolbar toolbar = findViewById(R.id.default_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("我的折價券");
        }

        // Adds only on first creation; on recreation the support fragment manager restores the
        // existing fragment, so adding again would stack a second copy in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ticket_frame, new TicketFragment())
                    .commit();
        }
    }
}
