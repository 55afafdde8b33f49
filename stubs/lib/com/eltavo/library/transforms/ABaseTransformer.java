// Stand-in for the maker's com.eltavo.library (not fetched): the base of the banner's page
// transformers; a subclass gives transformPage.
package com.eltavo.library.transforms;

import androidx.viewpager.widget.ViewPager;

public abstract class ABaseTransformer implements ViewPager.PageTransformer {
}
