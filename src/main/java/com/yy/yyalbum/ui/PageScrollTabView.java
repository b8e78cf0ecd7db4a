package com.yy.yyalbum.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.yy.yyalbum.R;

/**
 * Scrollable row of icon tabs (PageIconTab, one per page of the pager). The current page's tab
 * shows its pressed icon and is scrolled into view; a tab click selects its page. It is the pager's
 * page change listener and passes the events on.
 */
public class PageScrollTabView extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	/**
	 * This receives the pager events passed on from this view, which holds the pager's listener.
	 */
	public interface OnPageChangedCallback extends ViewPager.OnPageChangeListener {
	}

	/** The pager's adapter provides the tab icons and the album type each tab watches. */
	public interface IconTabProvider {
		int getPageNormalIconResId(int position);

		int getPagePressedIconResId(int position);

		int getAlbumType(int position);
	}

	public interface OnShowSeperatorShadowCallback {
		void onShowSeperatorShadow(boolean leftShow, boolean rightShow);
	}

	private LinearLayout mTabs;
	private ViewPager mPager;
	private OnPageChangedCallback mPageChangedCallback;
	private OnShowSeperatorShadowCallback mScrollCallback;
	private int mSelected = -1;

	public PageScrollTabView(Context context) {
		super(context);
		init(context);
	}

	public PageScrollTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setHorizontalScrollBarEnabled(false);
		// With few tabs the row fills the width and the tabs share it.
		setFillViewport(true);
		mTabs = new LinearLayout(context);
		addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager vp) {
		mPager = vp;
		// This replaces any listener already on the pager; others must use setPageChangedCallback.
		vp.setOnPageChangeListener(this);
		// The pager must already have an adapter that implements IconTabProvider.
		notifyDataSetChanged();
	}

	public void setPageChangedCallback(OnPageChangedCallback cb) {
		mPageChangedCallback = cb;
	}

	public void setScrollCallback(OnShowSeperatorShadowCallback cb) {
		mScrollCallback = cb;
	}

	public void notifyDataSetChanged() {
		mTabs.removeAllViews();
		// This cast fails unless the adapter implements IconTabProvider.
		IconTabProvider provider = (IconTabProvider) mPager.getAdapter();
		int count = mPager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			PageIconTab tab = new PageIconTab(getContext(), provider.getAlbumType(i));
			tab.setIconImageResource(provider.getPageNormalIconResId(i));
			// The tab's ImageButton takes the touches, so it gets the click listener.
			tab.findViewById(R.id.ib_icon).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			// Weight 1 shares the spare width when fill viewport stretches the row.
			mTabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		}
		// The old index is reset so select does not change the normal icon of a newly built tab by
		// that old index.
		mSelected = -1;
		select(mPager.getCurrentItem());
	}

	private void select(int position) {
		IconTabProvider provider = (IconTabProvider) mPager.getAdapter();
		// The previously selected tab goes back to its normal icon if it still exists.
		if (mSelected >= 0 && mSelected < mTabs.getChildCount()) {
			((PageIconTab) mTabs.getChildAt(mSelected)).setIconImageResource(provider.getPageNormalIconResId(mSelected));
		}
		mSelected = position;
		if (position >= 0 && position < mTabs.getChildCount()) {
			View tab = mTabs.getChildAt(position);
			((PageIconTab) tab).setIconImageResource(provider.getPagePressedIconResId(position));
			// This centres the tab. With a 400px view and a 100px tab at left 500, it scrolls to
			// 350, and HorizontalScrollView clamps that to the scroll range.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		reportShadows();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Layout can change the row width without a scroll, so the shadows are reported here too.
		reportShadows();
	}

	/** Shadows show at the ends that have tabs scrolled out of view. */
	private void reportShadows() {
		if (mScrollCallback != null) {
			// Example: a 600px row in a 400px view at scrollX 0 shows only the right shadow.
			mScrollCallback.onShowSeperatorShadow(getScrollX() > 0, getScrollX() + getWidth() < mTabs.getWidth());
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mPageChangedCallback != null) {
			mPageChangedCallback.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		if (mPageChangedCallback != null) {
			mPageChangedCallback.onPageScrolled(position, offset, offsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The tab state is updated before the callback hears of the new page.
		select(position);
		if (mPageChangedCallback != null) {
			mPageChangedCallback.onPageSelected(position);
		}
	}
}
