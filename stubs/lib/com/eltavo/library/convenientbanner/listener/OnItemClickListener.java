// Stand-in for the maker's com.eltavo.library (not fetched): a tap on banner page `position`.
package com.eltavo.library.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
