/*
 * Loads a ListView's data page by page: initData, reaching the list's end while scrolling, or a
 * click on the LoadingMoreView footer asks the subclass to load mPage via
 * loadingPageDataBackground. The subclass must answer with afterLoadingSuccess or
 * afterLoadingFailed; those clear mIsLoading, and until then further requests are dropped. An
 * empty page ends paging and removes the footer, a non-empty one advances mPage.
 */
package com.yy.yyalbum.vl;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.yy.yyalbum.widget.LoadingMoreView;

public abstract class VLPaging implements View.OnClickListener, AbsListView.OnScrollListener {

	private Context mContext;
	private ListView mListView;
	private LoadingMoreView mLoadingMoreView;
	private boolean mHasMore = true;
	private int mPage = 0;
	private int mPreLast = 0;
	private boolean mIsLoading = false;
	private boolean mHasFooterView = false;
	private boolean mPagingEnable = true;

	public VLPaging(Context context, ListView listView) {
		if (null == context || null == listView) {
			throw new NullPointerException("listView or context can not be null");
		}
		mContext = context;
		mListView = listView;
		init();
	}

	public void setPagingEnable(boolean enable) {
		mPagingEnable = enable;
		if (mPagingEnable) {
			addFooterView();
		} else {
			removeFooterView();
		}
	}

	private void init() {
		mLoadingMoreView = new LoadingMoreView(mContext);
		addFooterView();
		mHasFooterView = true;

		mListView.setOnScrollListener(this);
		mLoadingMoreView.setOnRetryClickedListener(this);
	}

	public void initData() {
		//触发首页数据加载
		if (mIsLoading) {
			return;
		}

		initDataBackgroud();
	}

	private void initDataBackgroud() {
		// The first load is handed to VLTaskScheduler and resets paging state before asking for
		// page 0.
		VLTaskScheduler.instance.schedule(0, 1, new VLBlock() {
			@Override
			protected void process(boolean isCanceled) {
				loadingDataBackground(true);
			}
		});
	}

	public void loadingDataBackground() {
		loadingDataBackground(false);
	}

	private void loadingDataBackground(boolean initData) {
		if (mIsLoading) {
			return;
		}
		if (initData) {
			mPage = 0;
			mHasMore = true;
			mPreLast = 0;
		}

		// After an empty page clears mHasMore, scroll and click requests do nothing until initData
		// resets it.
		if (mHasMore) {
			mIsLoading = true;
			loadingPageDataBackground();
		}
	}

	private void loadingPageDataBackground() {
		mLoadingMoreView.onLoading();
		loadingPageDataBackground(mPage);
	}

	public abstract void loadingPageDataBackground(int page);

	public void afterLoadingFailed() {
		//失败
		mIsLoading = false;
		mLoadingMoreView.onLoadingFailed();
	}

	public void afterLoadingSuccess(int size) {
		mIsLoading = false;
		// size is the item count of the page just loaded; zero or less means there are no further
		// pages.
		if (size <= 0) {
			mHasMore = false;
			removeFooterView();
		} else {
			if (mPagingEnable) {
				addFooterView();
			}
			++mPage;
			mLoadingMoreView.onLoadingSuccess();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (!mPagingEnable) {
			return;
		}
		int last = firstVisibleItem + visibleItemCount;
		// mPreLast keeps repeated onScroll calls at the same end from reloading: first 10, visible
		// 11, total 21 gives last 21 once; a new request needs last to change.
		if (last == totalItemCount && mPreLast != last) {
			mPreLast = last;
			loadingDataBackground();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onClick(View v) {
		// A click on the footer shows loading at once, then requests the current page again
		// through VLTaskScheduler.
		mLoadingMoreView.onLoading();
		VLTaskScheduler.instance.schedule(100, 0, new VLBlock() {
			@Override
			protected void process(boolean isCanceled) {
				loadingDataBackground();
			}
		});
	}

	public void removeFooterView() {
		if (mHasFooterView) {
			mListView.setFooterDividersEnabled(false);
			mListView.removeFooterView(mLoadingMoreView);
			mHasFooterView = false;
		}
	}

	public void addFooterView() {
		if (!mHasFooterView) {
			mListView.addFooterView(mLoadingMoreView, null, true);
			mHasFooterView = true;
		}
	}
}
