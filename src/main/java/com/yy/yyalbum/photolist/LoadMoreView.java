/*
 * A centered footer that asks a listener to load more photos for one section group. It does so
 * when the user taps its text or, with AUTO_LOAD_MORE on, the first time it is drawn after
 * setSecGroupId. mHasLoadMore limits automatic requests to one per group id, and setSecGroupId
 * clears it.
 */
package com.yy.yyalbum.photolist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLUtils;

public class LoadMoreView extends LinearLayout {
	public LoadMoreView(Context context) {
		super(context);
		init(context);
	}

	public LoadMoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public LoadMoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private static final boolean AUTO_LOAD_MORE = true;
	private Object mSecGroupId;
	private boolean mHasLoadMore;

	private void init(Context context) {
		if (AUTO_LOAD_MORE) {
			// ViewGroups skip onDraw by default; clearing this flag lets onDraw trigger the
			// automatic load.
			setWillNotDraw(false);
		}

		LayoutInflater.from(context).inflate(R.layout.photolist_load_more, this);
		
		int padding = VLUtils.dip2px(20);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);
		
		TextView tv = (TextView) findViewById(R.id.tv_load_moore);
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnLoadMoreListener != null) {
					// Taps are not gated by mHasLoadMore, so each tap requests again, even when
					// the group id is still null.
					mOnLoadMoreListener.onPhotoListLoadMore(mSecGroupId, false);
					mHasLoadMore = true;
				} else {
					VLDebug.logW("onClick but mOnLoadMoreListener null");
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (AUTO_LOAD_MORE) {
			// A null group id or a missing listener leaves mHasLoadMore false, so a later draw
			// tries again.
			if (mSecGroupId != null && !mHasLoadMore) {
				if (mOnLoadMoreListener != null) {
					mOnLoadMoreListener.onPhotoListLoadMore(mSecGroupId, true);
					mHasLoadMore = true;
				} else {
					VLDebug.logW("auto load more but mOnLoadMoreListener null");
				}
			}
		}
	}

	/**
	 * Call when the view is bound to a new group, so that its next draw may load again.
	 */
	public void setSecGroupId(Object secGroupId) {
		mHasLoadMore = false;
		mSecGroupId = secGroupId;
	}

	public interface OnLoadMoreListener {
		public void onPhotoListLoadMore(Object secGroupId, boolean isAuto);
	}
	
	private OnLoadMoreListener mOnLoadMoreListener;

	public void setOnLoadMoreListener(OnLoadMoreListener l) {
		mOnLoadMoreListener = l;
	}
}
