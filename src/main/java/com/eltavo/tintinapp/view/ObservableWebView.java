package com.eltavo.tintinapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling, and whether the current vertical scroll ran past the
 * page's top or bottom edge.
 */
public class ObservableWebView extends WebView {

    private static final String TAG = ObservableWebView.class.getSimpleName();

    private OnScrollChangedCallback mOnScrollChangedCallback;
    private boolean mStartedOverScrollingY;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        mStartedOverScrollingY = clampedY;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(l, t);
        }
    }

    public boolean getStartedOverScrollingY() {
        return mStartedOverScrollingY;
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }

    /**
     * l and t: the new horizontal and vertical scroll position.
     */
    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }
}
