/*
 * Shows the current DM as a swipeable sequence of page images. On create it binds the views, sets
 * up the action bar, drawer and navigation, then requests the page descriptor over the network
 * behind a spinner. On success the descriptor's from/to range is expanded into two parallel URL
 * arrays, full-size and small, which are paired into DmItemData objects and handed to a
 * DMPagerAdapter. On failure or a null descriptor, an error message and placeholder image replace
 * the pager. A page counter and left/right tap areas follow the pager position.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.adapter.DMPagerAdapter;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.manager.DMManager;
import com.eltavo.tintinapp.model.DmItemData;
import com.eltavo.tintinapp.model.DmUrlForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DMActivity extends BaseActivity {
    private static final String TAG = "DMActivity";
    private static final int MSG_REFRESH_DM_LISTS = 0;
    private ViewPager dmviewPager;
    private Activity activity;
    private String[] dm_original_site, dm_small_site;
    /**
     * Number of DM pages, dm_to - dm_from + 1; the page listener reads it for the counter text and
     * for hiding the arrows at the ends.
     */
    private int max_dm_count = 0;

    private TextView txt_dm_pageno, txt_err_msg;
    private ImageView img_noresult;
    private RelativeLayout rLPageLayout, rRpageLayout;

    private List<DmItemData> dmItemDatas;
    private ProgressDialog pDialog;
    private DmUrlForm dmUrlForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSnapshot(false);
        setContentView(R.layout.activity_dm);
        activity = this;

        // Any exception thrown during setup is logged, a load-error toast is shown and the
        // activity closes.
        try {

            initObjView();
            initActionBar(TAG);
            initDrawer();
            initNavView();
            setDMInfoByWeb();

            System.gc();
        } catch (Exception ex) {
            Log.e(TAG, ((ex.getMessage()) != null ? ex.getMessage() : "error"));
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * The two side areas step the pager one page back or forward with no bounds check here; the
     * scroll listener hides them at the first and last page.
     */
    public void initObjView() throws NullPointerException {
        dmviewPager = findViewById(R.id.dm_view_pager);
        txt_dm_pageno = findViewById(R.id.txt_dm_pageno);
        img_noresult = findViewById(R.id.img_noresult);
        txt_err_msg = findViewById(R.id.txt_err_msg);
        rLPageLayout = findViewById(R.id.rlayout_lpage);
        rRpageLayout = findViewById(R.id.rlayout_rpage);
        rLPageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dmviewPager.setCurrentItem(dmviewPager.getCurrentItem() - 1, true);
            }
        });

        rRpageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dmviewPager.setCurrentItem(dmviewPager.getCurrentItem() + 1, true);
            }
        });
    }

    public void setDMInfoByWeb() {
        // The spinner cannot be cancelled, so it stays up until a callback dismisses it or
        // onDestroy does.
        pDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
        final DMManager dmMamager = new DMManager();
        pDialog.setMessage("取得當期DM資訊中,請稍後 ...");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        dmMamager.getDmTodayUrlByWeb(new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                if (pDialog != null) pDialog.dismiss();

                // This local descriptor shadows the field, and updateDmUrlForm copies it into the
                // field. The URL builders and addDmItems read the field, so that call must come
                // before them.
                DmUrlForm dmUrlForm = dmMamager.JSONgetTodayDM(result.toString());
                try {
                    if (dmUrlForm != null) {
                        txt_err_msg.setText("");
                        txt_err_msg.setVisibility(View.GONE);
                        img_noresult.setVisibility(View.GONE);
                        dmviewPager.setVisibility(View.VISIBLE);

                        updateDmUrlForm(dmUrlForm);
                        // Both bounds are inclusive: from 1 to 12 gives 12 pages.
                        max_dm_count = dmUrlForm.getDm_to() - dmUrlForm.getDm_from() + 1;

                        // Both URL arrays must exist before addDmItems, which indexes them by
                        // page.
                        setDmOriginalSites();
                        setDmSmallSites();
                        addDmItems(max_dm_count);
                        setViewPager();
                    } else {
                        Log.e(TAG, "回傳當期DM內容資料格式有誤, 請聯絡系統管理員");
                        Toast.makeText(activity, "回傳當期DM內容資料格式有誤, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
                        txt_err_msg.setText("回傳當期DM內容資料格式有誤, 請聯絡系統管理員");
                        txt_err_msg.setVisibility(View.VISIBLE);
                        img_noresult.setVisibility(View.VISIBLE);
                        dmviewPager.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    // Exceptions from addDmItems for an empty or mismatched range also land here
                    // and close the activity.
                    Log.e(TAG, ((ex.getMessage()) != null ? ex.getMessage() : "unknown"));
                    Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
                    finish();
                }

            }

            @Override
            public void onFailure(String error) {
                if (pDialog != null) pDialog.dismiss();
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                txt_err_msg.setText(error);
                txt_err_msg.setVisibility(View.VISIBLE);
                img_noresult.setVisibility(View.VISIBLE);
                dmviewPager.setVisibility(View.GONE);
            }

            @Override
            public void on404Failure(String error) {
                // A 404 is handled exactly like any other failure.
                onFailure(error);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the activity adds no menu items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void updateDmUrlForm(DmUrlForm dmUrlForm) {
        this.dmUrlForm = dmUrlForm;
    }

    private void setViewPager() {
        // The list is copied into an array because the adapter constructor takes an array.
        DmItemData[] arrayDmItemDatas = new DmItemData[dmItemDatas.size()];
        dmItemDatas.toArray(arrayDmItemDatas);
        dmviewPager.setAdapter(new DMPagerAdapter(arrayDmItemDatas, activity));
        // Keeps one page on each side of the current one built.
        dmviewPager.setOffscreenPageLimit(1);
        dmviewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                        // arg0 is the position of the page being scrolled from, counted from 0; at
                        // position 2 of 12 the counter reads 3/12.
                        String pageno = (arg0 + 1) + "/" + max_dm_count;
                        txt_dm_pageno.setText(pageno);

                        // The left area hides on the first page and the right one on the last;
                        // with a single page the ternary hides both.
                        if (arg0 == 0) {
                            rLPageLayout.setVisibility(View.INVISIBLE);
                            rRpageLayout.setVisibility(max_dm_count == 1 ? View.INVISIBLE : View.VISIBLE);
                        } else if (arg0 == (max_dm_count - 1)) {
                            rRpageLayout.setVisibility(View.INVISIBLE);
                            rLPageLayout.setVisibility(View.VISIBLE);
                        } else {
                            rLPageLayout.setVisibility(View.VISIBLE);
                            rRpageLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPageSelected(int arg0) {
                    }
                }

        );

        // Both areas show until the scroll listener sets them for the current position.
        rLPageLayout.setVisibility(View.VISIBLE);
        rRpageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A count of 0 throws. If dm_from exceeds dm_to, both arrays are empty and of equal length, so
     * the small-array check throws. Otherwise index i pairs small URL i and original URL i with
     * the theme.
     */
    private void addDmItems(int max_dm_count) throws Exception {
        dmItemDatas = new ArrayList<>();

        if (max_dm_count == 0) throw new Exception("Error: DM amount is less than 1");

        if (dm_original_site.length != dm_small_site.length) {
            if (dm_original_site.length == 0)
                throw new Exception("Error: DM URL ARRAY IS 0");
            else
                throw new Exception("Error: DM SMALL URL ARRAY AND URL ARRAY SIZE ARRAY IS NOT EQUAL");
        } else if (dm_small_site.length == 0) throw new Exception("Error: DM SMALL URL ARRAY IS 0");


        for (int i = 0; i < max_dm_count; i++) {
            dmItemDatas.add(new DmItemData(dmUrlForm.getTheme(), i, dm_small_site[i], dm_original_site[i]));
        }
    }

    private void setDmOriginalSites() {
        String dmurl = dmUrlForm.getDmurl();
        List<String> aryDmOriginalUrlList = new ArrayList<>();

        // The "%03d" placeholder in the URL template is replaced by the zero-padded page number
        for (int i = dmUrlForm.getDm_from(); i <= dmUrlForm.getDm_to(); i++) {
            // With dm_from 7, page 7 becomes "007"; numbers above 999 print with more than three
            // digits.
            aryDmOriginalUrlList.add(dmurl.replace("%03d", String.format(Locale.getDefault(), "%03d", i)));
        }
        dm_original_site = aryDmOriginalUrlList.toArray(new String[aryDmOriginalUrlList.size()]);
    }

    private void setDmSmallSites() {
        String smallurl = dmUrlForm.getDm_small_url();
        List<String> arySmallUrlList = new ArrayList<>();

        // Same expansion over the same range as the original URLs, so both arrays have the same
        // length.
        for (int i = dmUrlForm.getDm_from(); i <= dmUrlForm.getDm_to(); i++) {
            arySmallUrlList.add(smallurl.replace("%03d", String.format(Locale.getDefault(), "%03d", i)));
        }
        dm_small_site = arySmallUrlList.toArray(new String[arySmallUrlList.size()]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBadge();
    }

    @Override
    public void onDestroy() {
        // Dismisses a spinner that is still open so it does not outlive the activity.
        if (pDialog != null) pDialog.dismiss();
        super.onDestroy();
    }
}
