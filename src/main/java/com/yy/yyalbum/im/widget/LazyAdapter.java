/*
 * Keeps a first-load flag and the last scroll state reported by LazyListView so subclasses can
 * skip loading while the list moves. Once scrolling stops, subclasses load the visible range in
 * onLazyLoad. notifyDataSetChanged re-arms the first-load flag before refreshing.
 */
package com.yy.yyalbum.im.widget;

import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;

/**
 * 使用这个Adapter之後,可以防止滑动过程中去加载图片的情况
 * <p>具体使用方法：
 * <li>1.在ListView中onScrollStateChanged中去判断终止滚动回调,调用onLazyLoad来加载内容
 * <li>2.在ListView中调用setAdapter方法时设置第一次加载标志位
 * <p>原理:
 * 该类中维护了一个标志位isFirstLoad以及当前的滚动状态.滑动过程中需要加载的内容先暂停加载,
 * 直到滚动停止之後再去加载当前显示的内容.
 *
 */
public abstract class LazyAdapter extends BaseAdapter {

	/**
	 * True from setAdapter or a data change until the first touch scroll, letting subclasses load
	 * rows immediately before any scrolling.
	 */
	private boolean isFirstLoad;
	private int mCurrentScrollState;

	public boolean isFirstLoad() {
		return isFirstLoad;
	}

	public boolean isTouchScroll() {
		return mCurrentScrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
	}

	public boolean isFling() {
		return mCurrentScrollState == OnScrollListener.SCROLL_STATE_FLING;
	}

	/**
	 * Receives the first visible position and one past the last, so end is exclusive.
	 */
	public abstract void onLazyLoad(int start, int end);

	@Override
	public void notifyDataSetChanged() {
		// Set before the refresh so that rows rebuilt by the refresh see the first-load state.
		resetFirstLoad();
		super.notifyDataSetChanged();
	}

	/**
	 * 重置第一次加载标志位,这个位置根据实际需要去调用,一个好的位置是调用notifyDatasetchanged之前
	 */
	public void resetFirstLoad() {
		isFirstLoad = true;
	}

	public void setFirstLoad(boolean isFirstLoad) {
		this.isFirstLoad = isFirstLoad;
	}

	public void setScrollState(int state) {
		this.mCurrentScrollState = state;
	}

	public int getScrollState() {
		return mCurrentScrollState;
	}
}
