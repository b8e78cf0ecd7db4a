/*
 * A clickable toggle row that inflates a text-and-arrow layout, shows expand or collapse wording
 * from an ExpandItem, and reports flips of its expanded flag to one listener. setExpand sets both
 * the flag and the visuals. A click only flips the flag and notifies the listener, so the text and
 * icon stay as they were until setExpand runs again.
 */
package com.yy.yyalbum.photolist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUtils;

public class ExpandSectionView extends LinearLayout {
	private ImageView mIv;
	private TextView mTv;
	private boolean mIsExpand;

	public ExpandSectionView(Context context) {
		super(context);
		init(context);
	}

	public ExpandSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public ExpandSectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.photolist_showhide_more, this);
		setOrientation(LinearLayout.VERTICAL);

		setPadding(0, VLUtils.dip2px(10), 0, 0);
		
		mTv = (TextView) findViewById(R.id.tv_text);
		mIv = (ImageView) findViewById(R.id.iv_icon);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener the flag is left unchanged, so it stays in step with what
				// setExpand last drew.
				if (mOnExpandChangeListener != null) {
					mIsExpand = !mIsExpand;
					mOnExpandChangeListener.onExpandChange(mIsExpand);
				} else {
					VLDebug.logE("ExpandSectionView.onClick but no listener");
				}
			}
		});
	}

	public void setExpand(ExpandItem item) {
		mIsExpand = item.mIsExpand;
		// An expanded section offers the collapse action, so it shows the collapse text and the up
		// arrow; empty or null text falls back to the string resource.
		if (mIsExpand) {
			if (TextUtils.isEmpty(item.mCollapseText)) {
				mTv.setText(R.string.collapse_more); 
			} else {
				mTv.setText(item.mCollapseText);
			}
			mIv.setImageResource(R.drawable.btn_album_push_up_arrow);
		} else {
			if (TextUtils.isEmpty(item.mExpandText)) {
				mTv.setText(R.string.expand_more); 
			} else {
				mTv.setText(item.mExpandText);
			}
			mIv.setImageResource(R.drawable.btn_album_pull_down_arrow);
		}
	}

	public interface OnExpandChangeListener {
		void onExpandChange(boolean isExpand);
	}
	
	private OnExpandChangeListener mOnExpandChangeListener;
	
	public void setOnExpandChangeListener(OnExpandChangeListener l) {
		mOnExpandChangeListener = l;
	}
}
