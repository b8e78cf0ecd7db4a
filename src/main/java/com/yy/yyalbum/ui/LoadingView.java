/*
 * Inflates its layout into itself once, then switches between showing the message alone and the
 * message with a progress line.
 */
package com.yy.yyalbum.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;

/**
 * Full-page loading view of the photo lists: a spinner, a message and an optional progress line.
 */
public class LoadingView extends LinearLayout {

	private TextView mMessage;
	private TextView mProgress;

	public LoadingView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		// The layout must hold both ids; otherwise findViewById gives null and both setters throw.
		LayoutInflater.from(context).inflate(R.layout.photolist_loading, this);
		mMessage = (TextView) findViewById(R.id.photo_list_loading_text);
		mProgress = (TextView) findViewById(R.id.tv_progress);
	}

	public void setMessageOnly(String msg) {
		mMessage.setText(msg);
		// GONE rather than INVISIBLE, so the hidden line takes no space and the message stays
		// centred.
		mProgress.setVisibility(View.GONE);
	}

	public void setMessageAndProgress(String msg, String progressText) {
		mMessage.setText(msg);
		mProgress.setText(progressText);
		mProgress.setVisibility(View.VISIBLE);
	}
}
