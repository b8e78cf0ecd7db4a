/*
 * A ListView with no dividers, selector, fading edges or overscroll that works out its usable row
 * width while measuring and passes it to a BasePhotoAdapter, looking through a wrapping adapter if
 * needed. It acts as its own recycler listener, so rows sent to the scrap heap have their
 * PhotoItemView cells released. Touch down, up or cancel events and quick-scroll offsets go to an
 * optional callback.
 */
package com.yy.yyalbum.local.list;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.yy.yyalbum.main.OnTouchScrollEventListener;
import com.yy.yyalbum.ui.QuickScrollBar;

public class BasePhotoListView  extends ListView  implements AbsListView.RecyclerListener , QuickScrollBar.ScrollOffsetCallback {
	
	private int mValidRowWidth;
	private OnTouchScrollEventListener mCallback;	
	
	public BasePhotoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BasePhotoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BasePhotoListView(Context context) {
		super(context);
		init();
	}

	/**
	 * Called from every constructor; registering itself as recycler listener is what lets
	 * onMovedToScrapHeap see scrapped rows.
	 */
	protected void init() {
		setDividerHeight(0);
		setSelector(new ColorDrawable(0x00000000));
		setCacheColorHint(0);

		setFadingEdgeLength(0);
		ViewCompat.setOverScrollMode(this, ViewCompat.OVER_SCROLL_NEVER);
		setRecyclerListener(this);
		
	}
	
	public void setCallback(OnTouchScrollEventListener callback) {
		mCallback = callback;
	}
	
	public int getValidRowWidth() {
		return mValidRowWidth;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int computedWidth = getMeasuredWidth();
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		// The measured width minus padding, e.g. 1080 px with 16 px on each side gives 1048; the
		// adapter is told only when this changes.
		final int cellWidth = computedWidth - horizontalPadding;
		if (cellWidth != getValidRowWidth()) {
			mValidRowWidth = cellWidth;
			ListAdapter adapter = getAdapter();
			// Adding header or footer views wraps the adapter in a WrapperListAdapter, so it is
			// unwrapped before the type check.
			if (adapter instanceof WrapperListAdapter) {
				WrapperListAdapter wrappedAdapter = (WrapperListAdapter)adapter;
				adapter = wrappedAdapter.getWrappedAdapter();
			}
			if (adapter instanceof BasePhotoAdapter) {
				BasePhotoAdapter baseAdapter = (BasePhotoAdapter) adapter;
				if (baseAdapter.getValidRowWidth() != getValidRowWidth()) {
					baseAdapter.setValidRowWidth(mValidRowWidth);
				}
			}
		}
		
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		Object tag = view.getTag();
		// Only photo rows carry a ChildRowHolder; section headers are skipped.
		if (tag instanceof BasePhotoAdapter.ChildRowHolder) {
			BasePhotoAdapter.ChildRowHolder holder = (BasePhotoAdapter.ChildRowHolder) tag;
			int childCount = holder.mItemView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View itemView = holder.mItemView.getChildAt(i);
				if (itemView instanceof PhotoItemView) {
					PhotoItemView cellView = (PhotoItemView) itemView;
					cellView.release();
				}
			}
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The callback is told before the list handles the event, and the list's own result is
		// returned unchanged.
		if (mCallback != null) {
			switch (ev.getActionMasked()) {
		    case MotionEvent.ACTION_DOWN:
		        mCallback.onDownMotionEvent();
		        break;
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_CANCEL:
		        mCallback.onUpOrCancelMotionEvent();
		        break;
		    }
		}
	    return super.onTouchEvent(ev);
	}

	@Override
	public void onListViewTotalOffsetChanged(int totalOffset) {
		if (mCallback != null) {
			mCallback.onScrollChanged(totalOffset, this, null);
		}
		
	}

}
