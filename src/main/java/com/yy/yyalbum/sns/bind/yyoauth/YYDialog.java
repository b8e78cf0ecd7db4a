/*
 * Drives the YY OAuth page. onCreate loads the URL in a WebView whose client checks every
 * navigation for the redirect URL. handleRedirect parses that URL's parameters and chooses
 * success, failure or cancel. finish reports to the listener and closes the dialog, and its flag
 * keeps later events quiet.
 */
package com.yy.yyalbum.sns.bind.yyoauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yy.yyalbum.sns.bind.yyoauth.exceptions.YYException;

/**
 * Shows the authorize page in a WebView. When the page goes to the app's redirect URL, the
 * parameters of that URL (query and fragment) end the dialog: with "error" it failed
 * (access_denied: the user refused), otherwise they carry the "code". Back cancels. The listener
 * hears exactly once.
 */
public class YYDialog extends Dialog {
	private final String mUrl;
	private final YYAuthListener mListener;
	private final YYAuth mAuth;
	/**
	 * Several paths can end the dialog: the same redirect seen in both callbacks, a load error, a
	 * back press. The flag lets only the first one reach the listener.
	 */
	private boolean mFinished;

	public YYDialog(Context context, String url, YYAuthListener listener, YYAuth auth) {
		super(context);
		mUrl = url;
		mListener = listener;
		mAuth = auth;
		// Back or an outside tap cancels the dialog; finish with neither values nor an error
		// reports it as a cancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish(null, null);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the redirect URL itself.
				return handleRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A second check for navigations that start without passing
				// shouldOverrideUrlLoading; loading is stopped so the redirect page is never
				// fetched.
				if (handleRedirect(url)) {
					view.stopLoading();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any page error fails the whole sign-in with the WebView's description.
				finish(null, new YYException(description));
			}
		});
		setContentView(webView);
		webView.loadUrl(mUrl);
	}

	private boolean handleRedirect(String url) {
		// A prefix match, so the redirect URL with any query or fragment counts.
		if (!url.startsWith(mAuth.getAuthInfo().getRedirectUrl())) {
			return false;
		}
		Uri uri = Uri.parse(url);
		Bundle values = new Bundle();
		parseParams(uri.getEncodedQuery(), values);
		// The fragment is read after the query, so on a repeated key the fragment's value wins.
		parseParams(uri.getEncodedFragment(), values);
		String error = values.getString("error");
		if (error == null) {
			finish(values, null);
		} else if ("access_denied".equals(error)) {
			// A refusal by the user is reported as a cancel, not as an error.
			finish(null, null);
		} else {
			finish(null, new YYException(error + ": " + values.getString("error_description")));
		}
		return true;
	}

	private static void parseParams(String params, Bundle out) {
		if (params == null) {
			return;
		}
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			// Pairs without '=' or with an empty key are skipped: "code=a+b%21&x" gives code = "a
			// b!" and drops "x". '+' becomes a space in values only.
			if (eq > 0) {
				out.putString(Uri.decode(pair.substring(0, eq)),
						Uri.decode(pair.substring(eq + 1).replace('+', ' ')));
			}
		}
	}

	/** values: signed in; else e: failed; neither: canceled. */
	private void finish(Bundle values, YYException e) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		if (values != null) {
			mListener.onComplete(values);
		} else if (e != null) {
			mListener.onYYException(e);
		} else {
			mListener.onCancel();
		}
		// Dismissing does not call the cancel listener, and the flag would stop a second report
		// anyway.
		dismiss();
	}
}
