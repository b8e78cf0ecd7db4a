/*
 * Lists a post's comments page by page and lets the user post a comment or a reply from a comment
 * bar. onCreateView reads the post and owner ids from its arguments, wires up paging, the empty
 * view, the comment bar and the adapter, then starts the first page load. Each page is fetched
 * through GramModel, converted to CommentInfo, and applied to the adapter in a scheduled block: it
 * replaces the list on page 0 and appends on later pages. Tapping a row picks a reply target and
 * sets the input hint. Submitting inserts the comment at the top right away, then removes it if
 * the request fails, or hides the bar and notifies the listener if it succeeds.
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
import com.yy.yyalbum.gram.CommentInfo;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.gram.proto.PAddCommentResp;
import com.yy.yyalbum.gram.proto.PGetCommentListResp;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.cmn.PCommentInfo;
import com.yy.yyalbum.ui.EmptyView;
import com.yy.yyalbum.user.MiniUserInfo;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.util.ResUtil;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.widget.CommentBar;
import com.yy.yyalbum.widget.CommentBar.SubmitListener;

import java.util.ArrayList;
import java.util.List;

public class SquareMoreCommentsFragment extends YYAlbumBaseFragment implements
		OnItemClickListener {

	public static final String SQUARE_MORE_POST_ID = "SQUARE_MORE_POST_ID";
	/**
	 * onCreateView reads the owner id under this key, and the activity writes it using this same
	 * constant.
	 */
	public static final String SQUARE_MORE_OWNER_ID = "SQURE_MORE_OWNER_ID";

	private long mPostId;
	private int mOwnerId;
	private GramModel mGramModel;
	private UserInfoModel mUserInfoModel;

	private ListView mListView;
	private SquareMoreCommentsAdapter mAdapter;
	private VLPaging mPaging;

	private CommentBar mCommentBar;
	private MiniUserInfo mCurrentReplyToUser;
	/**
	 * Set on the first row tap so that show() is called on the comment bar only once.
	 */
	private boolean mIsShowed = false;

	private OnCommentListener mOnCommentListener;

	/**
	 * Page n asks for comments starting at offset n*50; for example, page 2 requests offset 100
	 * with count 50.
	 */
	private static final int PAGE_SIZE = 50;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_square_more, container,
				false);
		mPostId = getArguments().getLong(SQUARE_MORE_POST_ID);
		mOwnerId = getArguments().getInt(SQUARE_MORE_OWNER_ID);
		mGramModel = getModel(GramModel.class);
		mUserInfoModel = getModel(UserInfoModel.class);
		mListView = (ListView) v.findViewById(R.id.square_more_list);
		mListView.setOnItemClickListener(this);
		initPaging();
		initEmptyView(v);
		mCommentBar = (CommentBar) v.findViewById(R.id.square_more_comment_bar);
		mCommentBar.setActivity(getVLActivity());
		mCommentBar.setSubmitLister(mSubmitListener);
		mCommentBar.setVisibility(View.VISIBLE);
		// mAdapter is assigned before initData starts loading, because the load callback writes
		// into it.
		mAdapter = new SquareMoreCommentsAdapter(this, mUserInfoModel);
		mListView.setAdapter(mAdapter);
		mPaging.initData();
		return v;
	}

	public void setOnCommentListener(OnCommentListener onCommentListener) {
		mOnCommentListener = onCommentListener;
	}

	private void initPaging() {
		mPaging = new VLPaging(getActivity(), mListView) {
			@Override
			public void loadingPageDataBackground(final int page) {
				mGramModel.getCommentList(mPostId, page * PAGE_SIZE,
						PAGE_SIZE,
						new ResResultListener<PGetCommentListResp>() {
							@Override
							public void onOpSuccess(PGetCommentListResp res) {
								final List<CommentInfo> items = new ArrayList<CommentInfo>();
								for (PCommentInfo p : res.f5comments) {
									CommentInfo c = p.toCommentInfo();
									items.add(c);
								}

								// The adapter is changed inside a VLTaskScheduler block, not
								// directly in this network callback.
								VLTaskScheduler.instance.schedule(
										0,
										0,
										new VLBlock() {
											@Override
											protected void process(
													boolean canceled) {
												// Page 0 replaces the list, which also creates the
												// list that addItems on later pages appends to.
												if (page == 0) {
													mAdapter.setItems(items);
												} else {
													mAdapter.addItems(items);
												}
											}
										});
								int size = items.size();
								// The page's item count, possibly 0, is reported right after the
								// adapter update is scheduled, not after that update has run.
								afterLoadingSuccess(size);
							}

							@Override
							public void onOpFailed(int reqSeq, int reason) {
								// The numeric failure reason is turned into a readable message for
								// the toast.
								showToast(ResUtil.error2String(getActivity(),
										reason));
								afterLoadingFailed();
							}
						});

			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final CommentInfo commentInfo = (CommentInfo) parent.getAdapter()
				.getItem(position);

		// Picks the reply target: the commenter if that is someone else; otherwise, if the user
		// wrote this comment, the person it replied to when that is also someone else. If neither
		// applies, the previous target is kept.
		if (commentInfo.commenter != null) {
			if (commentInfo.commenter.uid != getModel(NetModel.class)
					.sdkUserData().uid) {
				mCurrentReplyToUser = commentInfo.commenter;
			} else if (commentInfo.replyToUser != null
					&& commentInfo.replyToUser.uid != getModel(NetModel.class)
							.sdkUserData().uid) {
				mCurrentReplyToUser = commentInfo.replyToUser;
			}
		}
		String hint = getString(R.string.square_comment_hint);
		// Without a reply target the hint stays generic; with one it becomes the reply-to text
		// followed by that user's name.
		if (!SquareUtils.isEmptyUser(mCurrentReplyToUser)) {
			hint = getString(R.string.square_reply_to)
					+ mCurrentReplyToUser.name;
		}

		mCommentBar.getContentEditText().setHint(hint);
		if (!mIsShowed) {
			mIsShowed = true;
			mCommentBar.show();
		}
	}

	private void initEmptyView(final View root) {
		final EmptyView emptyView = (EmptyView) root
				.findViewById(R.id.empty_view);
		emptyView.setMessageText(getString(R.string.comment_empty));
		emptyView.hideIcon();
		emptyView.hideActionText();
		mListView.setEmptyView(emptyView);
	}

	private SubmitListener mSubmitListener = new SubmitListener() {

		@Override
		public void onSubmit(String content) {
			// Empty input is ignored, and nothing is shown or sent.
			if (!MyTextUtil.isEmpty(content)) {
				final MiniUserInfo self = mUserInfoModel.myMiniInfo();
				final CommentInfo ci = new CommentInfo();
				ci.commenter = self;
				// Only the displayed copy is filtered; the raw content is what gets sent to
				// commentPost below.
				ci.content = SquareUtils.filterString(content);
				ci.replyToUser = mCurrentReplyToUser;
				// Stored in seconds to match the adapter's conversion to milliseconds.
				ci.timestamp = (System.currentTimeMillis()) / 1000L;
				// The comment is shown before the server answers, so the user sees it immediately.
				mAdapter.addFirstItem(ci);
				// 0 is sent when there is no reply target.
				int replyToUid = 0;
				if (!SquareUtils.isEmptyUser(mCurrentReplyToUser)) {
					replyToUid = mCurrentReplyToUser.uid;
				}
				mGramModel.commentPost(mPostId, mOwnerId, replyToUid, content,
						new ResResultListener<PAddCommentResp>() {

							@Override
							public void onOpSuccess(PAddCommentResp res) {
								mCommentBar.hide();
								if (mOnCommentListener != null) {
									mOnCommentListener.onCommentSuccess();
								}
							}

							@Override
							public void onOpFailed(int reqSeq, int reason) {
								// Takes back the row that was shown early; on success the row
								// stays and only the count in the activity goes up.
								mAdapter.remove(ci);
								showToast(R.string.square_comment_failed);
							}
						});
			}
		}
	};

	/**
	 * Implemented by the hosting activity so it can update its comment count after a successful
	 * post.
	 */
	public interface OnCommentListener {
		public void onCommentSuccess();
	}

}
