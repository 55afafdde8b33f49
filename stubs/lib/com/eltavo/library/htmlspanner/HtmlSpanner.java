// Stand-in for the maker's com.eltavo.library (not fetched): turns HTML into a Spannable drawn in
// the given text colour and size; colours and sizes the HTML sets itself still win.
package com.eltavo.library.htmlspanner;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

public class HtmlSpanner {
    private static final String TAG = HtmlSpanner.class.getSimpleName();

    private final int textColor;
    private final float textSize;

    /** textSize in pixels, as TextView.getTextSize gives it. */
    public HtmlSpanner(int textColor, float textSize) {
        this.textColor = textColor;
        this.textSize = textSize;
    }

    public Spannable fromHtml(String html) {
        Spanned parsed = Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder text = new SpannableStringBuilder(parsed.toString());
        // The base spans go on first, so spans from the HTML, laid on afterwards, are drawn over them.
        text.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        text.setSpan(new AbsoluteSizeSpan(Math.round(textSize)), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        for (Object span : parsed.getSpans(0, parsed.length(), Object.class))
            text.setSpan(span, parsed.getSpanStart(span), parsed.getSpanEnd(span), parsed.getSpanFlags(span));
        return text;
    }
}
