/*
 * Shows the users who liked one post as a paged list, and opens a user's profile when a row is
 * tapped. onCreateView reads the post id from the arguments, wires up the list, paging helper and
 * adapter, then calls initData on the paging helper. Each page asks GramModel for PAGE_SIZE like
 * entries starting at page*PAGE_SIZE and turns them into relation rows. The adapter update is
 * handed to VLTaskScheduler, and the row count is reported back to the paging helper; page 0
 * replaces the rows and later pages append.
 */
package com.yy.yyalbum.square;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.gram.LikeInfo;
import com.yy.yyalbum.gram.proto.PGetLikeListResp;
import com.yy.yyalbum.proto.cmn.PLikeInfo;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.ui.UserRelationListViewAdapter;
import com.yy.yyalbum.ui.UserRelationListViewAdapter.UserRelationItem;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class SquareMoreLikesFragment extends YYAlbumBaseFragment implements OnItemClickListener {
	/**
	 * Rows requested per page; the offset is page times this, so page 2 starts at entry 100.
	 */
	private static final int PAGE_SIZE = 50;
	public static final String SQUARE_MORE_POST_ID = "SQUARE_MORE_POST_ID";
	private ListView mListView;
	private VLPaging mPaging;
	private UserRelationListViewAdapter mAdapter;
	private long mPostId;
	private GramModel mGramModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_square_more, container, false);
		// getArguments() must not be null here; a Bundle without this key yields 0 as the post id.
		mPostId = getArguments().getLong(SQUARE_MORE_POST_ID);
		
		mListView = (ListView) v.findViewById(R.id.square_more_list);
		// mListView must already be found, because VLPaging is constructed with it.
		initPaging();
		mAdapter = new UserRelationListViewAdapter(getVLActivity(), getModel(UserInfoModel.class));
		mListView.setOnItemClickListener(this);
		initEmptyView(v);
		
		mListView.setAdapter(mAdapter);
		// Assigned before initData because the paging callback reads mGramModel when it loads a
		// page.
		mGramModel = getModel(GramModel.class);
		mPaging.initData();
		return v;
	}
	
	private void initPaging() {
		mPaging = new VLPaging(getActivity(), mListView) {
			@Override
			public void loadingPageDataBackground(final int page) {
				mGramModel.getLikeList(mPostId, page * PAGE_SIZE, PAGE_SIZE, new ResResultListener<PGetLikeListResp>() {
					@Override
					public void onOpSuccess(PGetLikeListResp res) {
						final List<UserRelationItem> items = new ArrayList<UserRelationItem>();
						for (PLikeInfo p : res.f5likes) {
							LikeInfo l = p.toLikeInfo();
							UserRelationItem ur = new UserRelationItem();
							ur.miniUserInfo = l.liker;
							// The liker comes from the converted LikeInfo, while the relation is
							// read from the raw proto entry.
							ur.relation = p.f1relation;							
							items.add(ur);
						}
						
						VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
							@Override
							protected void process(boolean canceled) {
								// Page 0 replaces the adapter's rows so a reload does not
								// duplicate them; any later page is appended.
								if (page == 0) {
									mAdapter.setItems(items);
								} else {
									mAdapter.addItems(items);
								}
							}
						});
						
						// items is fully built before this point, so the count is correct even if
						// the scheduled adapter update has not run yet.
						int size = items.size();
						afterLoadingSuccess(size);
					}

					@Override
					public void onOpFailed(int reqSeq, int reason) {
						showToast(ResUtil.error2String(getActivity(), reason));
						afterLoadingFailed();
					}
				});
			}
		};
	}

	private void initEmptyView(View v) {
		EmptyView emptyView = (EmptyView) v.findViewById(R.id.empty_view);
		emptyView.setMessageText(getString(R.string.like_empty));
		emptyView.hideIcon();
		emptyView.hideActionText();
		mListView.setEmptyView(emptyView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter returns UserRelationItem rows, and the tapped row's liker uid selects the
		// profile to open.
		UserRelationItem userRelationItem = (UserRelationItem) parent.getAdapter().getItem(position);
		UserProfileActivity.startActivity(getActivity(), userRelationItem.miniUserInfo.uid);
	}
	
}
