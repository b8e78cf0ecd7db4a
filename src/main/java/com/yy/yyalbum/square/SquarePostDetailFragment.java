/*
 * Shows a single post with the square list machinery from SquareListBaseFragment. In place of a
 * paged feed, every load fetches one post by owner uid and post id, with at most LIKE_LIMIT likes
 * and COMMENT_LIMIT comments, and replaces the adapter's items with that post. The ids come from
 * the arguments in onCreate. onCreateView attaches the adapter, calls disableUp on the pull
 * container and starts the first load.
 */
package com.yy.yyalbum.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.gram.proto.PGetPostInfoResp;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class SquarePostDetailFragment extends SquareListBaseFragment {
	/**
	 * Passed to getPostInfo as the maximum number of likes and comments returned with the post.
	 */
	private static final int LIKE_LIMIT = 5;
	private static final int COMMENT_LIMIT = 5;
	public static final String OWNER_UID_KEY = "owner_uid";
	public static final String POST_ID_KEY = "post_id";
	private int mOwnerUid;
	private long mPostId;
	
	@Override
	protected boolean isRecommendedTab() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity must have set the arguments before this runs.
		mOwnerUid = getArguments().getInt(OWNER_UID_KEY);
		mPostId = getArguments().getLong(POST_ID_KEY);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// mListView, mAdapter and mPaging are used only after super.onCreateView has returned.
		mListView.setAdapter(mAdapter);
		mListViewPullToRefreshContainer.disableUp();
		mPaging.initData();
		return v;
	}

	/**
	 * Left empty, so no empty view is attached to the list.
	 */
	@Override
	protected void initEmptyView() {
	}

	@Override
	protected void initPaging() {
		mPaging = new VLPaging(getActivity(), mListView) {
			@Override
			public void loadingPageDataBackground(final int page) {
				// The page number is not used, so every load requests the same post.
				mGramModel.getPostInfo(mOwnerUid, mPostId, LIKE_LIMIT, COMMENT_LIMIT, new ResResultListener<PGetPostInfoResp>() {
					@Override
					public void onOpSuccess(PGetPostInfoResp res) {
						final List<PostInfo> items = new ArrayList<PostInfo>();
						items.add(res.f5post.toPostInfo());
						VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
							@Override
							protected void process(boolean canceled) {
								// Always setItems, so a reload replaces the single post instead of
								// appending a copy.
								mAdapter.setItems(items);
							}
						});
						afterLoadingSuccess(0);
					}

					@Override
					public void onOpFailed(int reqSeq, int reason) {
						afterLoadingFailed();
						showToast(ResUtil.error2String(getActivity(), reason));
					}
				});
			}
		};
	}
}
