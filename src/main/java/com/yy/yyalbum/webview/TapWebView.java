package com.yy.yyalbum.webview;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView of the web page screen, with the listener interface for taps, vertical flings and the
 * scroll direction that WebViewActivity implements.
 */
public class TapWebView extends WebView {

    /**
     * Only declared here; this class never calls any of these callbacks itself.
     */
    public interface OnTapWebViewListener {
        void onTap();

        void onFlingToUp();

        void onFlingToDown();

        void onScrollUp();

        void onScrollDown();
    }

    public TapWebView(Context context) {
        super(context);
    }
}
