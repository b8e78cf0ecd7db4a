package com.yy.yyalbum.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Spinner with a line of text under it (e.g. the download percentage). On failure the spinner
 * goes and only the message stays.
 */
public class TextProgressBar extends LinearLayout {

	private ProgressBar mProgressBar;
	private TextView mText;

	public TextProgressBar(Context context) {
		super(context);
		init(context);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mProgressBar = new ProgressBar(context);
		addView(mProgressBar);
		mText = new TextView(context);
		mText.setTextColor(Color.WHITE);
		addView(mText);
	}

	public void setText(String text) {
		// Shows the spinner again, so a new progress text after a failure restores the loading
		// look.
		mProgressBar.setVisibility(View.VISIBLE);
		mText.setText(text);
	}

	public void setFailText(String text) {
		// GONE frees the spinner's space, so the centered message moves into its place.
		mProgressBar.setVisibility(View.GONE);
		mText.setText(text);
	}
}
