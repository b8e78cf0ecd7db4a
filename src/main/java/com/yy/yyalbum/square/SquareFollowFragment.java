/*
 * Shows the square's follow tab: a post list that loads pages from the server and offers a way to
 * jump to the recommended tab when nothing is followed. The base fragment's list view and adapter,
 * and the gram model, are used through fields from SquareBaseFragment. Each page asks the gram
 * model for 20 posts and converts the protocol posts to PostInfo. Page 0 replaces the adapter's
 * contents and is cached to disk under this tab's type, and later pages are appended. Failures
 * show a message depending on the result code and tell the paging helper the load failed.
 */
package com.yy.yyalbum.square;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.gram.proto.PGetSquarePostsResp;
import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SquareFollowFragment extends SquareBaseFragment{
	/**
	 * Supplied by the parent SquareFragment; while it is null, the empty view's action does
	 * nothing.
	 */
	private SquareFragment.ChangeTabListener mChangeTabListener;
	
	public SquareFollowFragment(){
		super();
		// mType selects this tab and is also the key the first page is saved under through
		// SquareUtils.save.
		mType = SquareFragment.TAB_FOLLOW;
	}
	
	public void setChangeTabListener(SquareFragment.ChangeTabListener l) {
		mChangeTabListener = l;
	}
	
	@Override
	protected void initEmptyView() {
		EmptyView emptyView = (EmptyView)mListViewPullToRefreshContainer.findViewById(R.id.empty_view);
		emptyView.setMessageText(getString(R.string.follow_square_empty));
		emptyView.setActionText(getString(R.string.look_around));
		emptyView.setIcon(R.drawable.default_image);
		// Tapping the empty view's action asks the parent to switch to the recommended tab, so an
		// empty follow list leads the user somewhere with content.
		emptyView.setOnActionTriggeredListener(new EmptyView.OnActionTriggeredListener() {
			@Override
			public void onActionTriggered(EmptyView v) {
				if(mChangeTabListener != null) {
					mChangeTabListener.changeTab(SquareFragment.TAB_RECOMMENDED);
				}
			}
		});
		mListView.setEmptyView(emptyView);
	}
	
	@Override
	protected boolean isRecommendedTab(){
		return false;
	}
	
	@Override
	protected void initPaging() {
		mPaging = new VLPaging(getActivity(), mListView) {
			@Override
			public void loadingPageDataBackground(final int page) {
				// The offset is the page index times the page size, so page 2 requests posts
				// starting at 40, that is posts 40 to 59.
				mGramModel.getSquarePosts(page * 20, 20, new ResResultListener<PGetSquarePostsResp>() {

					@Override
					public void onOpSuccess(PGetSquarePostsResp res) {
						// Records that the adapter now holds server data, which happens before the
						// new items are handed to it.
						mAdapter.setHasLoadedFromServer(true);
						
						final List<PostInfo> items = new ArrayList<PostInfo>();
						for (PPostInfo p : res.f3posts) {
							PostInfo post = p.toPostInfo();
							items.add(post);
						}
						// The adapter update is scheduled as a VLBlock rather than applied inside
						// the network callback; page 0 resets the list, and any other page extends
						// it.
						VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
							@Override
							protected void process(boolean cancelled) {
								if (page == 0) {
									mAdapter.setItems(items);
								} else {
									mAdapter.addItems(items);
								}
							}
						});
						// Only the first page ends a pull-to-refresh and is persisted, so the
						// saved copy always holds just the newest 20 or fewer posts.
						if (page == 0) {
							afterPullFromHeader();
							VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
								@Override
								protected void process(boolean cancelled) {
									try {
										// A failed save is only printed; the list shown on screen
										// is unaffected.
										SquareUtils.save(YYAlbumApplication.instance(), mType, items);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							});
						}
						updateRelations(items);
						int size = items.size();
						// The item count is passed on, which presumably lets the paging helper
						// judge whether more pages exist.
						afterLoadingSuccess(size);
					}

					@Override
					public void onOpFailed(int reqSeq, int resCode) {
						// Code 1 shows the fixed square-load message, codes 2 and 11 show nothing,
						// and any other code is turned into text by ResUtil.error2String.
						if (resCode == 1) {
							showToast(R.string.square_load_failed);
						} else if (resCode != 11 && resCode != 2){
							showToast(ResUtil.error2String(getActivity(), resCode));
						}
						afterLoadingFailed();
						// A failed first page still ends the pull-from-header state so the refresh
						// indicator does not stay open.
						if (page == 0) {
							afterPullFromHeader();
						}
					}
					
				});
			}
		}; 
	}
}
