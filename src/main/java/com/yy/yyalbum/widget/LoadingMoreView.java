package com.yy.yyalbum.widget;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;

/**
 * List footer for paging: a spinner while a page loads, "more" when idle, and "retry" after a
 * failure, when a click calls the retry listener. The state methods may be called from any thread.
 */
public class LoadingMoreView extends LinearLayout implements View.OnClickListener {

	private View mProgressBar;
	private TextView mText;
	private View.OnClickListener mRetryListener;
	private boolean mFailed;

	public LoadingMoreView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.layout_loading_more, this);
		mProgressBar = findViewById(R.id.loading_more_progress_bar);
		mText = (TextView) findViewById(R.id.loading_more_text);
		// Adapters check this tag so the footer is never recycled as a row view.
		setTag(R.id.loading_more_item_type, Boolean.TRUE);
		setOnClickListener(this);
		// Starts idle, showing "more". Clicks do nothing until a load fails.
		setState(false, false);
	}

	public void setOnRetryClickedListener(View.OnClickListener l) {
		mRetryListener = l;
	}

	public void onLoading() {
		setState(true, false);
	}

	public void onLoadingSuccess() {
		setState(false, false);
	}

	public void onLoadingFailed() {
		setState(false, true);
	}

	private void setState(final boolean loading, final boolean failed) {
		// Calls from other threads are posted and applied later in the order they were posted, so
		// the caller returns before the view changes.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				@Override
				public void run() {
					setState(loading, failed);
				}
			});
			return;
		}
		mFailed = failed;
		mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		mText.setText(loading ? R.string.loading_more_loading
				: failed ? R.string.loading_more_retry : R.string.loading_more_more);
	}

	@Override
	public void onClick(View v) {
		// Clicks only retry in the failed state, and the listener receives this footer view.
		if (mFailed && mRetryListener != null) {
			mRetryListener.onClick(v);
		}
	}
}
