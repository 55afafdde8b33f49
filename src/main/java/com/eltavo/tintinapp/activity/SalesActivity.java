/*
 * Shows a screen where the user picks a product catalog from a spinner and sees its items in a
 * SalesFragment, or searches items by keyword. On creation it reads the passed catalog index and
 * item name, builds the views, and then loads catalogs in one of two ways. It uses the local DAO
 * cache while that cache is under an hour old and not empty; otherwise it downloads the catalogs,
 * replaces the cache and stamps the sync time. Only after catalogs exist are the spinner and
 * fragment built. The field mcontent holds the fragment on screen; spinner selections and search
 * submissions act on it only when it is a SalesFragment.
 */
package com.eltavo.tintinapp.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.callback.VolleyCallback;
import com.eltavo.tintinapp.dao.MagItemCatalogDao;
import com.eltavo.tintinapp.fragment.SalesFragment;
import com.eltavo.tintinapp.manager.MagItemCatalogManager;
import com.eltavo.tintinapp.model.MagItemCatalog;
import com.eltavo.tintinapp.utility.Utility;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** 商品資料 */
public class SalesActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Used as the log tag and also passed to initActionBar.
   */
  private static final String TAG = "SalesActivity";
  private final String TAG_SALES_CATALOG_FRAGMENT = "sales_catalog";
  private final String TAG_SALES_ITEM_FRAGMENT = "sales_item";

  private Context context;
  private Activity activity;
  private FragmentManager fragmentManager;
  private FragmentTransaction fragmentTransaction;
  /**
   * Fragment currently shown; set by initFragment and switchContent and read by the spinner
   * listener and the search listener.
   */
  private Fragment mcontent;
  private TextView txt_sales_pattern;
  private MagItemCatalogDao magItemCatalogDao;
  SalesFragment salesfragment;
  /**
   * Maps each catalog name shown in the spinner to its catalog code; if two catalogs share a name,
   * the later one's code wins.
   */
  private final Map<String, String> catalog_map = new HashMap<>();
  private Bitmap bitmap;

  private MaterialSpinner sp_sales_catalog;
  /**
   * Spinner index passed in by the previous page; stays 0 unless the intent carries "mid".
   */
  private int mid = 0;
  private String item_name = "";
  private final boolean isOpen = false;
  private boolean isInitSpinner = false;
  /**
   * One hour in seconds; a cached catalog older than this is downloaded again.
   */
  private static final int DEFAULT_CATALOG_SYNC_SEC = 60 * 60; // 每次抓商品型錄更新時間

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    disableSnapshot(false);
    setContentView(R.layout.activity_sales);

    // The order matters: handleIntent must set mid and item_name before initObjView and
    // initFragment read them, and initObjView must find the spinner before initSpinner checks it
    // for null. Any exception here shows a toast and closes the screen.
    try {
      activity = this;
      context = getApplicationContext();
      magItemCatalogDao = new MagItemCatalogDao(this.activity);
      handleIntent(getIntent());
      initObjView();
      initActionBar(TAG);
      initDrawer();
      initNavView();
      initCatalog(savedInstanceState);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");

      Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * Example: last sync 0 (never synced) gives a difference far above 3600 seconds, so it
   * downloads. A sync 30 minutes ago gives 1800 seconds, so it reads the DAO, and it still
   * downloads if that cache is empty. Math.abs also forces a download when the stored time is in
   * the future.
   */
  private void initCatalog(Bundle savedInstanceState) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    long lastModTime = settings.getLong(
      "PREF_LAST_SYNC_ECMITEMCATALOG", 0);
    Date date = new Date();
    long currentTime = date.getTime();

    if ((Math.abs(currentTime - lastModTime)) / 1000 > DEFAULT_CATALOG_SYNC_SEC) {
      getEcmItemCatalog(savedInstanceState);
    } else {
      List<MagItemCatalog> magItemCatalogLists = magItemCatalogDao.getAllCatalogs();
      if (magItemCatalogLists == null || magItemCatalogLists.isEmpty()) {
        getEcmItemCatalog(savedInstanceState);
      } else {
        initSpinner();
        initFragment(savedInstanceState);
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    handleIntent(intent);
  }

  /**
   * Present extras overwrite the fields. A search action then replaces item_name with the query
   * text. When this is reached through onNewIntent, only the fields change; the fragment already
   * on screen is not rebuilt.
   */
  private void handleIntent(Intent intent) {
    if (intent.hasExtra("mid")) {
      mid = intent.getIntExtra("mid", -1);
      Log.d(TAG, "MID: " + mid);
    }

    if (intent.hasExtra("item_name")) {
      item_name = intent.getStringExtra("item_name");
      Log.d(TAG, "ITEM NAME: " + item_name);
    }

    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      item_name = intent.getStringExtra(SearchManager.QUERY);
      Log.d(TAG, " 2. ITEM NAME: " + item_name);
    }
  }

  /**
   * The request is asynchronous, so the spinner and fragment are built only in onSuccess with a
   * non-empty list. Failures and 404s only show a toast and leave the screen without a fragment.
   */
  private void getEcmItemCatalog(final Bundle savedInstanceState) {
    final MagItemCatalogManager magItemCatalogManager = new MagItemCatalogManager();
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    magItemCatalogManager.getCurrentCatalog(new VolleyCallback() {

      @Override
      public void onSuccess(Object result) {
        List<MagItemCatalog> magItemCatalogLists = magItemCatalogManager.JSONgetCatalogs(result.toString());
        if (magItemCatalogLists == null || magItemCatalogLists.isEmpty()) {
          Toast.makeText(context, "取得資訊格式錯誤, 請聯絡系統管理員", Toast.LENGTH_LONG).show();
        } else {
          try {
            // The old catalogs are deleted before the new ones are saved. If the delete reports a
            // negative count, the old rows are kept and nothing is saved, but the sync time is
            // still stamped and the UI is still built from whatever the DAO holds.
            if (magItemCatalogDao.deleteAll() >= 0) {
              for (MagItemCatalog magItemCatalog : magItemCatalogLists) {
                magItemCatalogDao.save(magItemCatalog);
              }
            } else {
              Log.e(TAG, "DELETE FAILED ");
            }
          } catch (Exception e) {

            if (e.getMessage() != null)
              Log.e(TAG, e.getMessage());
          }

          // 更新 pref 最後取值時間
          long currentDate = new Date().getTime();

          // apply() writes in the background, so the next initCatalog sees this time without
          // blocking here.
          settings.edit()
            .putLong("PREF_LAST_SYNC_ECMITEMCATALOG", currentDate)
            .apply();
          initSpinner();
          initFragment(savedInstanceState);
        }
      }

      @Override
      public void onFailure(String errorMessage) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
      }

      @Override
      public void on404Failure(String errorMessage) {
        onFailure(errorMessage);
      }

    });

  }

  public void initObjView() throws NullPointerException {
    salesfragment = new SalesFragment();
    Bundle salesFragmentBundle = new Bundle();
    salesFragmentBundle.putInt("mid", mid);
    salesFragmentBundle.putString("item_name", item_name);

    txt_sales_pattern = findViewById(R.id.txt_sales_pattern);

    sp_sales_catalog = findViewById(R.id.sp_catalog);
    sp_sales_catalog.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.border_spinner, null));
    // The adapter is not set yet at this point; initSpinner applies mid again once the items
    // exist, with a range check.
    if (mid != 0) {
      // 如果有帶來上一頁的商品型錄
      sp_sales_catalog.setSelectedIndex(mid);
    }
  }

  /**
   * Names go into the array in DAO order, so a spinner position equals the list index. Example:
   * catalogs [A:c1, B:c2] give the names ["A","B"] and the map {A→c1, B→c2}; choosing "B" calls
   * downloadItems("c2","","").
   */
  private void initSpinner() {
    if (sp_sales_catalog != null) {
      List<MagItemCatalog> magItemCatalogLists = magItemCatalogDao.getAllCatalogs();
      if (magItemCatalogLists == null || magItemCatalogLists.isEmpty()) {
        Log.d(TAG, "magItemCatalogLists is null");
      } else {
        int i = 0;
        String[] myStringArr = new String[magItemCatalogLists.size()];
        for (MagItemCatalog catalog : magItemCatalogLists) {
          Log.d(TAG, " xxxx ITEM[" + i + "] NAME: " + catalog.getName() + ", CODE: " + catalog.getCcode());
          catalog_map.put(catalog.getName(), catalog.getCcode());
          myStringArr[i] = catalog.getName();
          i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
          R.layout.spinner_item_sales,
          myStringArr);

        adapter.setDropDownViewResource(R.layout.spinner_item_sales);
        sp_sales_catalog.setAdapter(adapter);
        // Example: with 3 catalogs, mid 1 or 2 is selected; 0, negative or out-of-range values
        // leave the default selection.
        if (mid > 0 && mid < myStringArr.length) {
          sp_sales_catalog.setSelectedIndex(mid);
        }
        sp_sales_catalog.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> {

          if (mcontent instanceof SalesFragment) {
            SalesFragment salesFragment = (SalesFragment) mcontent;
            // 清空標示文字"關鍵字"
            txt_sales_pattern.setText("");
            if (catalog_map != null && item != null) {
              try {
                if (catalog_map.containsKey(item)) {
                  String ccode = catalog_map.get(item);
                  Log.d(TAG, " xxxxxx ccode: " + ccode + ", item: " + item);
                  if (ccode != null) {
                    // The catalog code is passed with an empty keyword, the opposite of the search
                    // path, which passes only the query.
                    salesFragment.downloadItems(ccode, "", "");
                  }
                } else {
                  Log.d(TAG, " xxxxxx item: " + item);
                }
              } catch (NullPointerException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
              }

            }
          }
        });
      }
    }
  }

  /**
   * On a fresh start it creates and adds the fragment. After recreation the FragmentManager has
   * already restored it, so it is only looked up in sales_frame, which avoids adding a duplicate.
   */
  private void initFragment(Bundle savedInstanceState) throws NullPointerException {
    if (savedInstanceState == null) {
      SalesFragment salesFragment = new SalesFragment();
      Bundle salesFragmentBundle = new Bundle();
      salesFragmentBundle.putInt("mid", mid);
      salesFragmentBundle.putString("item_name", item_name);
      salesFragment.setArguments(salesFragmentBundle);
      mcontent = salesFragment;
      fragmentManager = getSupportFragmentManager();
      fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      fragmentTransaction.add(R.id.sales_frame, mcontent);
      fragmentTransaction.commit();

      // 隱藏searchview frame
      findViewById(R.id.sales_search_frame).setVisibility(View.INVISIBLE);

    } else {
      mcontent = getSupportFragmentManager().findFragmentById(R.id.sales_frame);
    }
  }

  @Override
  public void onClick(View v) {
    findViewById(R.id.sales_search_frame);
    findViewById(R.id.sales_frame);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);

    MenuItem searchMenuItem = menu.findItem(R.id.action_search);

    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

    SearchView searchView = (SearchView) searchMenuItem.getActionView();
    EditText searchPlate = searchView.findViewById(R.id.search_src_text);
    searchPlate.setTextColor(getResources().getColor(R.color.md_white));
    searchPlate.setHintTextColor(getResources().getColor(R.color.md_grey_400));
    searchPlate.setHint(R.string.action_search_main_item);
    if (searchManager != null) {
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    }

    searchView.setIconifiedByDefault(true);

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        String pattern;
        // Queries under 2 characters after trimming are consumed without searching; e.g. " a "
        // trims to "a" and is ignored. The untrimmed query is what gets sent.
        if (query.trim().length() < 2)
          return true;
        else {
          searchView.clearFocus();

          if (mcontent instanceof SalesFragment) {
            SalesFragment salesFragment = (SalesFragment) mcontent;
            salesFragment.downloadItems("", query, "");
            pattern = "關鍵字：" + query;
            txt_sales_pattern.setText(pattern);
          }
        }

        // Returning false lets SearchView run its default submit as well, which with the
        // searchable info set sends an ACTION_SEARCH intent that handleIntent reads.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // Returning true marks typing as handled, so nothing happens until submit.
        return true;
      }

    });

    return true;
  }

  /**
   * Passing the same fragment twice does nothing. The first time, `to` is added to
   * sales_search_frame under the given tag; later calls only show it. `from` is hidden in either
   * case. The transaction is not put on the back stack despite the parameter's name.
   */
  public void switchContent(Fragment from, Fragment to, String toAddtoBackStack) {
    if (mcontent != to) {
      mcontent = to;
      fragmentManager = getSupportFragmentManager();
      fragmentTransaction = fragmentManager.beginTransaction();
      if (!to.isAdded()) { // first time goto add and hide
        if (from != null) {
          fragmentTransaction.hide(from)
            .add(R.id.sales_search_frame, to, toAddtoBackStack)
            .commit();
        } else {
          fragmentTransaction.add(R.id.sales_search_frame, to, toAddtoBackStack).commit();
        }
      } else {
        if (from != null) {
          fragmentTransaction.hide(from).show(to).commit();
        } else {
          fragmentTransaction.show(to).commit();
        }

      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    updateBadge();
  }

  @Override
  protected void onDestroy() {
    // The bitmap is recycled only once, and the field is cleared so it cannot be recycled again.
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
      bitmap = null;
    }
    super.onDestroy();
  }

}
