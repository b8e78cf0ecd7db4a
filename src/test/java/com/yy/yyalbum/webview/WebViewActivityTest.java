/*
 * Opens WebViewActivity with different extras and inspects its web view through Robolectric's
 * ShadowWebView, which records the last URL loaded and exposes the installed clients.
 */
package com.yy.yyalbum.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 88: a page opens in the app's web view; links stay in it; the page title shows unless set. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static WebViewActivity open(Intent i) {
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
    }

    private static WebView web(WebViewActivity a) {
        // The activity places its web view as the first child of the webview frame, so that child
        // is the view under test.
        return (WebView) ((FrameLayout) a.findViewById(R.id.webview)).getChildAt(0);
    }

    @Test
    public void loadsPageKeepsLinksAndShowsPageTitle() {
        Intent i = new Intent(YYAlbumApplication.instance(), WebViewActivity.class).putExtra(WebViewActivity.WEBURL_KEY, "help.example/faq.html");
        WebViewActivity a = open(i);
        WebView w = web(a);
        assertTrue(w instanceof TapWebView);
        ShadowWebView sw = shadowOf(w);
        assertEquals("http://help.example/faq.html", sw.getLastLoadedUrl());

        // true means the client handled the link itself, loading it in the same view instead of
        // leaving the app.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(w, "http://help.example/more.html"));
        assertEquals("http://help.example/more.html", sw.getLastLoadedUrl());
        sw.getWebChromeClient().onReceivedTitle(w, "FAQ");
        assertEquals("FAQ", ((TextView) a.findViewById(R.id.center_txt)).getText().toString());
    }

    @Test
    public void customTitleStaysAndAssetPagesLoadFromAssets() {
        Intent i = new Intent(YYAlbumApplication.instance(), WebViewActivity.class)
                .putExtra(WebViewActivity.ASSET_HTML_FILENAME, "about.html").putExtra(WebViewActivity.CUSTOM_TITLE, "About");
        WebViewActivity a = open(i);
        ShadowWebView sw = shadowOf(web(a));
        assertEquals("file:///android_asset/about.html", sw.getLastLoadedUrl());
        sw.getWebChromeClient().onReceivedTitle(web(a), "Page");
        // A title set by the intent is kept when the page reports its own.
        assertEquals("About", ((TextView) a.findViewById(R.id.center_txt)).getText().toString());
    }
}
