/*
 * Recommended tab of the square. It loads recommended posts 20 at a time, replaces the adapter's
 * items on page 0 and appends them after that. Only page 0 is saved through SquareUtils.save under
 * mType. After a successful load it marks the adapter as loaded from the server, ends the header
 * pull on page 0, reports the count and refreshes relations. Failure toasts depend on the reason
 * code, and page 0 also ends the header pull.
 */
package com.yy.yyalbum.square;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.gram.proto.PGetRecommendedPostsResp;
import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SquareRecommendedFragment extends SquareBaseFragment {

	public SquareRecommendedFragment() {
		// mType is the key used when SquareUtils.save stores the first page.
		mType = 1;
	}
	
	@Override
	protected void initEmptyView() {
		// The empty view is looked up inside the pull container, not in the list itself.
		EmptyView emptyView = (EmptyView) mListViewPullToRefreshContainer.findViewById(R.id.empty_view);
		emptyView.setMessageText(getString(R.string.recommended_square_empty));
		emptyView.setIcon(R.drawable.default_image);
		emptyView.hideActionText();
		mListView.setEmptyView(emptyView);
	}

	@Override
	protected boolean isRecommendedTab() {
		return true;
	}

	@Override
	protected void initPaging() {
		mPaging = new VLPaging(getActivity(), mListView) {
			@Override
			public void loadingPageDataBackground(final int page) {
					// The offset is page times 20, so page 3 requests posts 60 to 79.
					mGramModel.getRecommendedPosts(page * 20, 20,
							new ResResultListener<PGetRecommendedPostsResp>() {

								@Override
								public void onOpSuccess(
										PGetRecommendedPostsResp res) {
									mAdapter.setHasLoadedFromServer(true);
									final List<PostInfo> items = new ArrayList<PostInfo>();
									for (PPostInfo p : res.f3posts) {
										PostInfo post = p.toPostInfo();
										items.add(post);
									}
									VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

										@Override
										protected void process(boolean canceled) {
											if (page == 0) {
												mAdapter.setItems(items);
											} else {
												mAdapter.addItems(items);
											}
										}
									});
									// Catches anything thrown by the header or save scheduling, so
									// afterLoadingSuccess and updateRelations still run.
									try {
										if(page == 0) {
											afterPullFromHeader();
											// The save runs as a scheduled block; an IOException
											// is only logged and does not affect the posts on
											// screen.
											VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
												@Override
												protected void process(boolean canceled) {
														try {
															SquareUtils.save(YYAlbumApplication.instance(), mType, items);
														} catch (IOException e) {
															e.printStackTrace();
														}
													}
											});
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									int size = items.size();
									afterLoadingSuccess(size);
									updateRelations(items);
								}

								@Override
								public void onOpFailed(int reqSeq, int reason) {
									// Reason 1 shows a fixed string, reasons 11 and 2 show
									// nothing, and any other reason shows the error2String text.
									if(reason == 1) {
										showToast(R.string.square_load_failed);
									} else if(reason != 11
											&& reason != 2) {
										showToast(ResUtil.error2String(getActivity(), reason));
									}
									// Runs on every failure path, whether or not a toast was
									// shown.
									afterLoadingFailed();
									if(page == 0) {
										afterPullFromHeader();
									}
								}
			
							});
			}
		};
	}
}
