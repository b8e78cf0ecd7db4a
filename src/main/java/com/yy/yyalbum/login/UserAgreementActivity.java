/*
 * Shows the user agreement by loading a fixed help page into a WebView under a titled top bar, and
 * answers false to needCheckLoginInfo so the page can open before any login.
 */
package com.yy.yyalbum.login;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.widget.topbar.DefaultRightTopBar;

public class UserAgreementActivity extends  YYAlbumBaseActivity{
	private WebView  mWebView;
	private DefaultRightTopBar mTopbar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useragreement);
		mTopbar = (DefaultRightTopBar) findViewById(R.id.tb_topbar);
		mTopbar.setTitle(R.string.agreement);
		mWebView = (WebView) findViewById(R.id.wv_webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
		// to an external browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl("http://album.example/help/agreements.html");
	}

	@Override
	protected boolean needCheckLoginInfo() {
		return false;
	}



}
