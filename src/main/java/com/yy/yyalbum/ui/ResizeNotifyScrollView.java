/*
 * Forwards each size change to one registered callback after the ScrollView has handled it.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its size changes, e.g. when the soft keyboard resizes the window.
 */
public class ResizeNotifyScrollView extends ScrollView {

	public interface ResizeNotifyScrollViewCallback {
		void onResizeNotifyScrollViewSizeChanged(int w, int h, int oldw, int oldh);
	}

	private ResizeNotifyScrollViewCallback mCallback;

	public ResizeNotifyScrollView(Context context) {
		super(context);
	}

	public ResizeNotifyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Holds a single callback: a later call replaces the earlier one, and null stops the reports.
	 */
	public void setCallback(ResizeNotifyScrollViewCallback cb) {
		mCallback = cb;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The ScrollView updates itself first, so the callback sees the view already at its new
		// size.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mCallback != null) {
			mCallback.onResizeNotifyScrollViewSizeChanged(w, h, oldw, oldh);
		}
	}
}
