// Stand-in for the maker's com.eltavo.library (not fetched): one banner page; createView makes
// its view and UpdateUI fills it with the page's data.
package com.eltavo.library.convenientbanner.holder;

import android.content.Context;
import android.view.View;

public interface Holder<T> {
    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
