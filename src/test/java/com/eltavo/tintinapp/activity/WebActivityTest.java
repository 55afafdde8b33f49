/*
 * Opens the web screen with an intent carrying the address under "webUrl" and checks its toolbar
 * against Robolectric's ShadowWebView. The shadow records the last loaded URL and a history that
 * the test fills itself. A second test gives an unparseable address and checks that the screen
 * finishes during setup and shows the address back in a toast.
 */
package com.eltavo.tintinapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.eltavo.tintinapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The in-app web view: its page, back, forward, reload and the outside browser; a bad address closes it. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Every page in the test is built from this one; the in-page link is PAGE plus "/rules".
     */
    private static final String PAGE = "https://www.store.example/event/health";

    private static WebActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("webUrl", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void pageWithBackForwardReloadAndBrowser() {
        WebActivity web = open(PAGE);
        WebView view = web.findViewById(R.id.base_webView);
        ShadowWebView engine = shadowOf(view);
        assertEquals(PAGE, engine.getLastLoadedUrl());
        // the engine keeps each page loaded; a link of the page loads in the same view
        engine.pushEntryToHistory(PAGE);
        // Calling the client's shouldOverrideUrlLoading stands for tapping a link inside the page.
        engine.getWebViewClient().shouldOverrideUrlLoading(view, PAGE + "/rules");
        engine.pushEntryToHistory(PAGE + "/rules");

        web.findViewById(R.id.img_btn_back).performClick();
        assertEquals(PAGE, view.getUrl());
        web.findViewById(R.id.img_btn_forward).performClick();
        assertEquals(PAGE + "/rules", view.getUrl());
        web.findViewById(R.id.img_btn_reload).performClick();
        // Reload is done by loading a javascript: URL, which is why it shows up as the last loaded
        // URL.
        assertEquals("javascript:window.location.reload( true )", engine.getLastLoadedUrl());

        web.findViewById(R.id.img_btn_browser).performClick();
        // The outside-browser button starts an ACTION_VIEW intent. It carries the address the
        // screen was opened with, not the /rules page on show after forward.
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());
    }

    @Test
    public void badAddressClosesTheView() {
        WebActivity web = open("not a url");
        // The bad address ends the screen during setup, so isFinishing is already true when get
        // returns.
        assertTrue(web.isFinishing());
        assertEquals("網址錯誤: not a url", ShadowToast.getTextOfLatestToast());
    }
}
