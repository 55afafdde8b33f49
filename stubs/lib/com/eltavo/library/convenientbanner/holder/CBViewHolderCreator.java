// Stand-in for the maker's com.eltavo.library (not fetched): makes a Holder for each banner page.
package com.eltavo.library.convenientbanner.holder;

public interface CBViewHolderCreator<T> {
    T createHolder();
}
