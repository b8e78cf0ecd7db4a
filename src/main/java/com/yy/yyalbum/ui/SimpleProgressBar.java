package com.yy.yyalbum.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Thin 0..100 download progress bar; the drawn bar of SimepleDrawProgressBar under this name.
 */
public class SimpleProgressBar extends SimepleDrawProgressBar {

	/**
	 * This adds nothing; each constructor passes straight to SimepleDrawProgressBar.
	 */
	public SimpleProgressBar(Context context) {
		super(context);
	}

	public SimpleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
