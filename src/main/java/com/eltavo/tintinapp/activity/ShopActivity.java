/*
 * Hosts the shop screens inside R.id.shop_frame. On first creation it adds a ShopFragment as the
 * current content. switchContent then swaps fragments by hiding the current one and adding or
 * showing the next, so each fragment keeps its state while hidden. onResume refreshes the cart
 * badge.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.fragment.AllShopsMapFragment;
import com.eltavo.tintinapp.fragment.ShopFragment;

public class ShopActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ShopActivity.class.getSimpleName();
    private Activity activity;

    /**
     * Only recycled in onDestroy; nothing in this class assigns it.
     */
    private Bitmap bitmap;
    // Fragments managements
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Currently displayed fragment. switchContent compares against it, and it is null after a
     * state restore.
     */
    private Fragment mcontent;
    private Fragment shopFragment;
    private Fragment allShopMapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.disableSnapshot(false);
        setContentView(R.layout.activity_shop);
        try {
            activity = this;
            // The fragment is set up before the action bar, drawer and navigation view. Any
            // exception in this sequence closes the screen with a toast.
            initFragment(savedInstanceState);
            initObjView();

            String msg = "ShopActivity";
            initActionBar(msg);
            initDrawer();
            initNavView();
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void initObjView() {
        shopFragment = new ShopFragment();
        allShopMapFragment = new AllShopsMapFragment();
    }

    private void initFragment(Bundle savedInstanceState) {
        // When restoring, nothing is added, because the fragment manager brings back the fragments
        // it saved.
        if (savedInstanceState == null) {
            mcontent = new ShopFragment();
            // Always retrieve the FragmentManger by calling ->getSupportFragmentManager().
            fragmentManager = getSupportFragmentManager();
            // Utilize transaction taking action on the fragment example: add, replace and remove.
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.shop_frame, mcontent);
            fragmentTransaction.commit();
        }
    }

    public void switchContent(Fragment from, Fragment to) {

        // Switching to the fragment already current does nothing, so repeated calls do not stack
        // transactions.
        if (mcontent != to) {
            mcontent = to;
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            if (!to.isAdded())    // 先判断是否被add过
                fragmentTransaction.hide(from).add(R.id.shop_frame, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
            else
                fragmentTransaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBadge();    // 更新購物車
    }

    @Override
    protected void onDestroy() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true displays the options menu without inflating any items.
        return true;
    }

}
