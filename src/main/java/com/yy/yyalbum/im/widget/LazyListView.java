/*
 * Lets a ListView load images only once scrolling stops. The list is its own scroll listener,
 * records the visible window on every onScroll, and asks the LazyAdapter to load that window
 * whenever scrolling goes idle. It clears the adapter's first-load flag at the first touch scroll
 * and copies every scroll state into the adapter. setAdapter accepts only a LazyAdapter and must
 * be called before scrolling begins, because onScrollStateChanged uses mLazyAdapter directly.
 */
package com.yy.yyalbum.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 配合LazyAdapter使用的ListView,滚动停止时通知Adapter加载当前显示的内容
 *
 */
public class LazyListView extends ListView implements AbsListView.OnScrollListener {

    public LazyAdapter mLazyAdapter;
    public int mFirstCount;
    public int mVisibleCount;

    public LazyListView(Context context) {
        super(context);
        // Setting another scroll listener later would replace this one and stop lazy loading.
        this.setOnScrollListener(this);
    }

    public LazyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnScrollListener(this);
    }

    public LazyListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnScrollListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        this.mFirstCount = firstVisibleItem;
        this.mVisibleCount = visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // For example, with item 10 first and 6 visible this calls onLazyLoad(10, 16).
            mLazyAdapter.onLazyLoad(mFirstCount, mVisibleCount + mFirstCount);
        }

        // The first touch scroll ends the first-load phase, so later rows wait for scrolling to
        // stop.
        if (mLazyAdapter.isFirstLoad()
                && scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            mLazyAdapter.setFirstLoad(false);
        }
        // Stored after the idle load, so during onLazyLoad the adapter still reports the previous
        // state, such as fling.
        mLazyAdapter.setScrollState(scrollState);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!(adapter instanceof LazyAdapter)) {
            throw new IllegalArgumentException("The adapter must be LazyAdapter");
        }

        mLazyAdapter = (LazyAdapter) adapter;
        // Marks first load so the initially visible rows load without waiting for a scroll.
        mLazyAdapter.setFirstLoad(true);
        super.setAdapter(adapter);
    }

}
