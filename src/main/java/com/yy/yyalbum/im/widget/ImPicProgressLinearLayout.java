/*
 * Base layout for photo progress views. It holds the md5 list, the expected total, an atomic count
 * of finished photos and a done listener. updateProgress is an empty hook that subclasses override
 * to draw their state.
 */
package com.yy.yyalbum.im.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ImPicProgressLinearLayout extends LinearLayout {
	protected ArrayList<String> mMd5s;
	protected AtomicInteger mCurrent;//已经完成的个数
	protected onImPicDoneListener mListener;
	protected int mTotal;

	public ImPicProgressLinearLayout(Context context) {
		super(context);
		
		init();
	}

	public ImPicProgressLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	@SuppressLint("NewApi")
	public ImPicProgressLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	public void setMd5s(List<String> md5s) {
		// Replaces the stored entries rather than appending, and keeps its own copy of the
		// caller's list.
		mMd5s.clear();
		mMd5s.addAll(md5s);
	}
	
	public void setTotalCount(int cnt) {
		mTotal = cnt;
	}
	
	public void initProgress(int cur) {
		// Clamps to the total: with a total of 4 and cur of 6, it stores 4. With a total of 0 or
		// less, nothing is stored.
		if (cur >= mTotal) {
			cur = mTotal;
		}
		
		if (mTotal > 0) {
			mCurrent.set(cur);
		}
	}

	protected void updateProgress() {}

	public void setOnImPicDoneListener(onImPicDoneListener listener) {
		mListener = listener;
	}
	
	public interface onImPicDoneListener {
		void onSuccess();
		void onFailure();
	}

	/**
	 * Called from every constructor, so an override runs before the subclass constructor body
	 * does.
	 */
	protected void init() {
		mMd5s = new ArrayList<String>();
		mCurrent = new AtomicInteger(0);
		mListener = null;
	}

}
