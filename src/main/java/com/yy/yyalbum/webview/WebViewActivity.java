/*
 * Shows either a web page or an HTML file from the app's assets in a WebView added to the layout's
 * frame, and keeps every clicked link in that same WebView. The static helpers put a URL or an
 * asset name, plus an optional title, into the intent. onCreate reads them back and starts the
 * load. The top bar shows the custom title when one was given and the page's own title otherwise.
 * Back steps through the WebView history before closing the activity.
 */
package com.yy.yyalbum.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

/**
 * WebView仅限制在当前这个Activity进行，所有链接点击后都在同一个WebView中加载
 */
public class WebViewActivity extends YYAlbumBaseActivity implements TapWebView.OnTapWebViewListener {
    // ---------- 给本Activity外部界面访问的常量 ------------

    public static String WEBURL_KEY = "WEBURL_KEY";
    /**
     * These extra keys are shared between the start helpers and onCreate, so a change must keep
     * both in step.
     */
    public static String ASSET_HTML_FILENAME = "ASSET_HTML_FILENAME";
    public static String CUSTOM_TITLE = "CUSTOM_TITLE";

    // --------- for view elements --------

    private DefaultRightTopBar mTopbar;
    private TapWebView mWebView;
    /**
     * When this is non-null it fixes the top-bar title, and onReceivedTitle leaves the title
     * alone.
     */
    private String mCustomTitle;

    // ----------- 外部使用API ------------------

    public static void startActivityURL(Context context, String webUrl){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WEBURL_KEY, webUrl);
        context.startActivity(intent);
    }

    public static void startActivityURL(Context context, String webUrl, String customTitle){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WEBURL_KEY, webUrl);
        intent.putExtra(CUSTOM_TITLE, customTitle);
        context.startActivity(intent);
    }

    public static void startActivityAssetFileName(Context context, String assetFileName){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(ASSET_HTML_FILENAME, assetFileName);
        context.startActivity(intent);
    }

    public static void startActivityAssetFileName(Context context, String assetFileName, String customTitle){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(ASSET_HTML_FILENAME, assetFileName);
        intent.putExtra(CUSTOM_TITLE, customTitle);
        context.startActivity(intent);
    }
    // ---------- Activity life cycle methods ----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String webUrl = null;
        String assetFileName = null;
        // The extras are read as CharSequence, which also matches the Strings put in by the
        // helpers. Missing keys leave the locals null.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            CharSequence urlChar = bundle.getCharSequence(WEBURL_KEY);
            CharSequence assetChar = bundle.getCharSequence(ASSET_HTML_FILENAME);
            CharSequence titleCustomChar = bundle.getCharSequence(CUSTOM_TITLE);
            if (urlChar != null) {
                webUrl = urlChar.toString();
            }
            if (assetChar != null) {
                assetFileName = assetChar.toString();
            }
            if (titleCustomChar != null) {
                mCustomTitle = titleCustomChar.toString();
            }
        }

        setContentView(R.layout.activity_webview);

        // set top bar view
        mTopbar = (DefaultRightTopBar) findViewById(R.id.webview_topbar);
        if (mCustomTitle != null) {
            mTopbar.setTitle(mCustomTitle);
        }

        FrameLayout fl = (FrameLayout) findViewById(R.id.webview);
        // The WebView is created with the activity context, and is added to
        // the layout's FrameLayout.
        mWebView = new TapWebView(this);

        fl.addView(mWebView);
        if (webUrl != null) {
            if (!webUrl.startsWith("http")) {
                webUrl = "http://" + webUrl;
            }
            mWebView.loadUrl(webUrl);
        }
        // If an intent carries both extras, both loads are issued and the asset load comes last.
        if (assetFileName != null) {
            mWebView.loadUrl("file:///android_asset/" + assetFileName);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            /**
             * 拦截链接跳转，在当前WebView中加载，而不是交给系统默认的浏览器
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 加载新的Url读取
                view.loadUrl(url);
                // Returning true tells the WebView the host handled the navigation, since it has
                // already been loaded here instead of being handed to another app.
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient(){
            // 没有自定义标题时，使用网页的标题
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                // Page titles only fill the top bar when no custom title was passed in.
                if (mCustomTitle == null) {
                    mTopbar.setTitle(s);
                }
                super.onReceivedTitle(webView, s);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ---------- 本栏处理webview的返回按钮回调 --------------

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only closes the activity once no history
        // remains.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // ---------- 下面全部是webview tap等事件回调函数 --------------------

    @Override
    public void onTap() {

    }

    /**
     * Like onTap, these listener callbacks have empty bodies, so taps, flings and scrolls on the
     * page cause no action in this activity.
     */
    @Override
    public void onFlingToUp() {

    }

    @Override
    public void onFlingToDown() {

    }

    @Override
    public void onScrollUp() {

    }

    @Override
    public void onScrollDown() {

    }
}
