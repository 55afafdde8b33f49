/*
 * Hosts one web page in an ObservableWebView with a toolbar progress bar and a bottom bar of exit,
 * back, reload, forward and external-browser buttons. onCreate reads the target URL, an optional
 * POST body and flags from the launching Intent, then calls initSelfActionBar before initViewObj.
 * initViewObj configures the WebView, wires the buttons and callbacks, and issues either a POST or
 * a GET. In card-binding mode, the page can call the JSInterface bridge to wipe stored card data
 * and close the screen. Back presses walk the web history before leaving the activity.
 */
package com.eltavo.tintinapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.eltavo.tintinapp.R;
import com.eltavo.tintinapp.application.BaseApplication;
import com.eltavo.tintinapp.dao.EpaycardinfoDao;
import com.eltavo.tintinapp.view.ObservableWebView;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import me.leolin.shortcutbadger.ShortcutBadger;

public class WebActivity extends BaseActivity {
    private static final String TAG = "WebActivity";
    public static final String JAVASCRIPT_INTERFACE_NAME = "android";
    private static final String LOGIN_URL = "https://www.store.example/nec/login";
    /**
     * Reference width in pixels for getScale; the screen width is divided by it to get the zoom
     * percentage.
     */
    private final double  PIC_WIDTH = 360.0;
    /**
     * Pixels the page must move up past the last position to count as an upward scroll; zero means
     * any upward movement counts.
     */
    private final double  SCROLL_SHOW_THRESHOLD = 0;
    /**
     * Pixels the page must move down past the last position to count as a downward scroll.
     */
    private final double  SCROLL_HIDE_THRESHOLD = 20;
    /**
     * Length of the window after a detected scroll during which onScroll only records the
     * position.
     */
    private final long MIN_SCROLL_RUNNING_MILSEC = 1000;
    /**
     * Defaults to empty so initViewObj issues a plain GET unless the Intent supplies a body.
     */
    private String postbody = "";
    // 底部工具列按鈕（關閉, 上一頁, 重整, 下一頁, 外部瀏覽器）
    private ImageButton btn_exit, btn_backward, btn_refresh, btn_forward, btn_other_browser;
    // 網址
    private String webUrl;
    // 滑動位置
    private float   yPosition;
    /**
     * Time in milliseconds of the last scroll that passed a threshold; written by the scroll
     * callback and compared against MIN_SCROLL_RUNNING_MILSEC.
     */
    private volatile long scrolling_timestamp=0;
    // webview物件
    private ObservableWebView mainWebView;
    // toolbar
    private Toolbar mToolbar;
    // 目前開啟這個activity 的對象
    private Activity activity;
    private Context context;

    /**
     * True when the page is opened for card binding; hides the navigation buttons and stops
     * onProgressChanged from showing them again.
     */
    private boolean isEpayWeb = false;

    /**
     * Registered on the WebView under JAVASCRIPT_INTERFACE_NAME, so page script can call its
     * annotated method by that object name.
     */
    private final class JSInterface {
        @JavascriptInterface
        public void BindCardComplete() {
            // Deletes every stored card row and the last-sync preference, so the next read starts
            // from empty; then closes this screen.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            EpaycardinfoDao dao = new EpaycardinfoDao(context);
            dao.deleteAll();
            sharedPref.edit().remove("LAST_SYNC_EPAY_INFO").apply();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Called before setContentView, so it runs before any views exist.
        disableSnapshot(false);
        setContentView(R.layout.activity_web);
        try {
            Intent intent = getIntent();
            context = getApplicationContext();
            activity = this;
            // 接收從上頁傳來的資料(網址)
            if (!intent.hasExtra("webUrl")) {
                Log.e(TAG, "webUrl mush not be null");
                finish();
                return;
            }
            // The extra has already been checked above, so the URL can only be null if it was
            // stored as a null string; isValidUrl below then rejects it.
            this.webUrl = Objects.requireNonNull(intent.getExtras()).getString("webUrl");

            // 檢查網址是否異常
            if(!URLUtil.isValidUrl(this.webUrl)){
                Toast.makeText(activity, "網址錯誤: " + webUrl, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // POST 內容, 以 UTF-8 送出
            if(intent.hasExtra("postbody")){
                postbody = intent.getExtras().getString("postbody");
            }

            // DEBUG
            Log.d(TAG, "URL: " + this.webUrl);
            // Guards against a null postbody because the Intent extra may hold a null string.
            Log.d(TAG, "BODY length: " + (postbody != null ? postbody.length() : 0));

            // 檢查是否點選通知開啟, 清除通知(如果有)
            if(intent.hasExtra("isFromFcm")){
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Counts down by one notification per open from a notification, floored at zero: a
                // stored 3 becomes 2 and a stored 0 stays 0.
                int mNotifyBadge = sharedPreferences.getInt("PREF_NOTIFY_BADGE", 0);
                if(mNotifyBadge>0){
                    mNotifyBadge--;
                }else{
                    mNotifyBadge = 0;
                }
                // Clear Badge
                ShortcutBadger.applyCount(context, mNotifyBadge);
                // update preference
                sharedPreferences.edit().putInt("PREF_NOTIFY_BADGE", mNotifyBadge).apply();
            }

            // 開啟綁定信用卡畫面
            if(intent.hasExtra("epaybindcard")){
                isEpayWeb = intent.getBooleanExtra("epaybindcard", false);
            }
            // 設定 toolbar
            initSelfActionBar();
            // 初始化webview
            initViewObj(this.webUrl);
        } catch (Exception e) {
            // 避免出現app crash
            Log.e(TAG, (e.getMessage() != null) ? e.getMessage() : "error");
            // Any exception while reading the Intent or building the views ends here: the user
            // sees a toast and the activity closes.
            Toast.makeText(activity, "資料載入有誤, 請重新再試", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initViewObj(String weburl) {
        // 初始化webview
        mainWebView     = findViewById(R.id.base_webView);
        btn_exit        = findViewById(R.id.img_btn_exit);
        btn_backward    = findViewById(R.id.img_btn_back);
        btn_refresh     = findViewById(R.id.img_btn_reload);
        btn_forward     = findViewById(R.id.img_btn_forward);
        btn_other_browser = findViewById(R.id.img_btn_browser);

        // 開啟綁定信用卡, 不需要顯示底部工具列的按鈕
        if(mToolbar!=null && isEpayWeb){
            btn_backward.setVisibility(View.INVISIBLE);
            btn_refresh.setVisibility(View.INVISIBLE);
            btn_forward.setVisibility(View.INVISIBLE);
            btn_other_browser.setVisibility(View.INVISIBLE);
        }

        // 取得 WebSettings 物件
        WebSettings mWebSettings = mainWebView.getSettings();
        // support Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        // 是否要顯示放大縮小的控制
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setDisplayZoomControls(false);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setGeolocationEnabled(true);
        // 是否可以執行JavaScript
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAllowFileAccessFromFileURLs(false);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        // 允許 JavaScript 自動開啟視窗
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setSupportMultipleWindows(false);
        // mixed content (http and https) 問題
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 縮放至螢幕的大小
        mWebSettings.setLoadWithOverviewMode(true);
        // 使用寬螢幕 (避免超出螢幕寬度)
        mWebSettings.setUseWideViewPort(true);

        // 按下X啟動MainActivity
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this is the last activity in its task, MainActivity is started first so
                // closing does not leave the app with no screen.
                if(isTaskRoot()){
                    Intent i = new Intent(activity, MainActivity.class);
                    startActivity(i);
                    finish();
                }else{
                    finish();
                }

            }
        });

        // 回上一頁
        btn_backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mainWebView.canGoBack()){
                    mainWebView.goBack();
                }
            }
        });

        // 重新整理
        btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads through page script instead of WebView.reload, so the page's own
                // location is reloaded.
                mainWebView.loadUrl("javascript:window.location.reload( true )");
            }
        });

        // 下一頁
        btn_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mainWebView.canGoForward()){
                    mainWebView.goForward();
                }
            }
        });
        // 開新瀏覽器
        btn_other_browser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the URL this activity was launched with, not the page currently shown
                // after navigation.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                startActivity(webIntent);
            }
        });
        mainWebView.setWebViewClient(new WebViewClient() {
            // 方法让webView不使用默认浏览器，使用我们自己的WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link inside this WebView and returns true, so no link is handed to
                // another app.
                view.loadUrl(url);
                return true;
            }

            // 網頁載入完成時
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "MY URL: " + url);
                // Only the exact login-page URL triggers the flush that writes cookies, including
                // the session cookie, to storage.
                if( url.equals(LOGIN_URL) ) {
                    // 儲存 session cookie
                    CookieManager.getInstance().flush();
                }
            }
        });
        // 與javascript alert()溝通
        mainWebView.setWebChromeClient(
            new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                    Log.d(TAG, "Window close");
                }
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Called for each progress update; it re-shows the bar and sets its value, and
                    // hides it again once progress reaches 100.
                    ProgressBar progressBar = (ProgressBar)findViewById(R.id.toolbarProgressBar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(newProgress);

                    // Refreshes back and forward visibility from the history on every progress
                    // change, except in card-binding mode where they stay hidden.
                    if(mainWebView != null && !isEpayWeb) {
                        if(mainWebView.canGoForward()){
                            btn_forward.setVisibility(View.VISIBLE);
                        }else{
                            btn_forward.setVisibility(View.INVISIBLE);
                        }
                        if(mainWebView.canGoBack()){
                            btn_backward.setVisibility(View.VISIBLE);
                        }else{
                            btn_backward.setVisibility(View.INVISIBLE);
                        }
                    }
                    // 隱藏進度條
                    if(mainWebView != null && newProgress == 100){
                        progressBar.setVisibility(View.GONE);
                    }
                }

                /**
                 * 接收來自 javascript 的開新視窗要求, 於目前的 WebView 開啟
                 * */
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                    // Hands the existing mainWebView back through the transport message, so a
                    // window opened by script loads in place instead of in a new view.
                    mainWebView.getSettings().setJavaScriptEnabled(true);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(mainWebView);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    Log.d(TAG, "onJsAlert");
                    Log.d(TAG, "message: " + message);
                    if (message != null) {
                        // Shows a toast only when the application-level context is an Activity;
                        // otherwise the message is only logged.
                        Context mcontext = BaseApplication.getContext();
                        if(mcontext instanceof Activity){
                            Activity activity = (Activity) mcontext;
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Cancels the alert right away, so the page script continues as if the dialog
                    // were dismissed.
                    result.cancel();
                    return false;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    Log.d(TAG, "onJsConfirm");
                    return super.onJsConfirm(view, url, message, result);
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    Log.d(TAG, "onJsPrompt");
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
            }
        );
        // WebView Scrollbars风格
        mainWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mainWebView.setPadding(0, 0, 0, 0);
        // Uses half of getScale; for example, a 1080-pixel-wide display gives 300 and an initial
        // scale of 150 percent.
        mainWebView.setInitialScale(getScale()/2);
        mainWebView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t){
                boolean startScrollingOverContent = mainWebView.getStartedOverScrollingY();
                float current = mainWebView.getScrollY();
                // 當滑動事件在一秒內, 只更新滑動位置
                if (new Date().getTime() - scrolling_timestamp < MIN_SCROLL_RUNNING_MILSEC) {
                    yPosition = current;
                    return;
                }
                if ((current >= yPosition + SCROLL_HIDE_THRESHOLD) || startScrollingOverContent) {
                    // 向下滑動
                    scrolling_timestamp = new Date().getTime();
                } else if (current < yPosition - SCROLL_SHOW_THRESHOLD || current <= 0) {
                    // 向上滑動或回到頂端
                    scrolling_timestamp = new Date().getTime();
                }
                yPosition = current;
            }
        });
        // addJavascriptInterface for Epay Events
        mainWebView.addJavascriptInterface(new JSInterface(), JAVASCRIPT_INTERFACE_NAME);
        // 讀取網頁
        if(!postbody.isEmpty()){
            mainWebView.postUrl(weburl, postbody.getBytes(StandardCharsets.UTF_8));
        } else {
            mainWebView.loadUrl(weburl);
        }
    }

    private void initSelfActionBar(){
        // 抓取 toolbar 並設定
        mToolbar = findViewById(R.id.toolbar_web);
        setSupportActionBar(mToolbar);
        // 啟用 actionbar 顯示/隱藏動畫
        if(getSupportActionBar()!=null){
            getSupportActionBar().setShowHideAnimationEnabled(true);
        }
    }

    /**
     * Returns the screen width as a percentage of PIC_WIDTH: 720 pixels gives 720/360.0 = 2.0, so
     * 200. It returns 0 when there is no window service, and half of 0 makes setInitialScale fall
     * back to the WebView default.
     */
    private int getScale(){
        int scale = 0;
        if(getSystemService(WINDOW_SERVICE) == null){
            Log.e(TAG, "NO GETTING DEFAULT DISPLAY ");
            return scale;
        }
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = (double) (width/PIC_WIDTH);
        val = val * 100d;
        scale = val.intValue();

        return scale;
    }
    /* =================================================
        ===== 清除WebView與記憶體資源, 釋放手機資源 =====
       ================================================= */
    public void clearWebViewResource(){
        if(mainWebView!=null){
            Log.d(TAG, "Clear webview's resources");
            // 清除webview元件
            mainWebView.removeAllViews();
            ((ViewGroup)mainWebView.getParent()).removeView(mainWebView);
            mainWebView.setTag(null);
            // 清除Cookies及所有暫存資料
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            mainWebView.clearFormData();
            mainWebView.clearCache(true);
            mainWebView.clearHistory();
            mainWebView.clearSslPreferences();
            mainWebView.destroy();
            mainWebView = null;
        }
    }
    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Gives script a showToast method that shows a fixed message on the Activity passed to the
     * constructor.
     */
    public class JavaScriptInterface{
        private final Activity activity;
        public JavaScriptInterface(Activity activity){
            this.activity = activity;
        }
        @JavascriptInterface
        public void showToast(){
            Toast.makeText(activity, "我被從WebView呼叫了", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(mainWebView != null){
            if(mainWebView.canGoBack()){
                mainWebView.goBack();
            }else{
                super.onBackPressed();
            }
        }else{
            super.onBackPressed();
        }
    }
}
