/*
 * Drives a list of posts backed by SquareAdapter and handles the per-post actions: comment, like
 * or unlike, delete, recommend, and follow. Most actions are reached through a shared popup
 * anchored at the row's "more" icon, and their handlers read the row index stored in
 * mCurrentPopupWindowPosition. Likes and comments are applied to the PostInfo and the adapter
 * first, then sent through GramModel, and rolled back if the request fails. Subclasses supply the
 * empty view, the paging setup and the tab kind, and may react to deletions through afterDelete.
 */
package com.yy.yyalbum.square;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;
import com.yy.yyalbum.gram.CommentInfo;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.gram.LikeInfo;
import com.yy.yyalbum.gram.PostInfo;
import com.yy.yyalbum.gram.proto.PAddCommentResp;
import com.yy.yyalbum.gram.proto.PDeletePostResp;
import com.yy.yyalbum.gram.proto.PLikePostResp;
import com.yy.yyalbum.gram.proto.PRecommendPostResp;
import com.yy.yyalbum.gram.proto.PUndoLikePostResp;
import com.yy.yyalbum.gram.proto.PUndoRecommendPostResp;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.ui.AnimationShowHideViewWrapper;
import com.yy.yyalbum.user.MiniUserInfo;
import com.yy.yyalbum.user.UserInfoModel;
import com.yy.yyalbum.util.MyTextUtil;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.vl.VLPaging;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.widget.CommentBar;
import com.yy.yyalbum.widget.PullToRefreshView;
import com.yy.yyalbum.widget.SquareShareBottomBar;

/**
 * Base fragment for the square lists; subclasses choose the paging and whether the list is the
 * recommended tab, and the shared UI and network handling lives here.
 */
public abstract class SquareListBaseFragment extends YYAlbumBaseFragment
        implements View.OnClickListener, SquareAdapter.OnMoreActionClickListener {

    protected ListView mListView;

    protected PopupWindow mActionsPopupWindow;

    protected View mCommentActionView;
    protected View mLikeActionView;
    protected View mDeleteActionView;
    
    protected ImageButton mRecommendActionView;

    protected UserInfoModel mUserInfoModel;
    protected GramModel mGramModel;
    
    protected PullToRefreshView mListViewPullToRefreshContainer;
    
    protected SquareShareBottomBar mSquareShareBarView;
    protected AnimationShowHideViewWrapper mSquareShareBarViewWrapper;
    
    protected SquareAdapter mAdapter;

    protected View mHeaderLoadingView;
    
    /**
     * Paging helper created by the subclass in initPaging; onRetryClick and afterPullFromHeader
     * call it, so it must be set before either runs.
     */
    protected VLPaging mPaging;

    /**
     * Adapter index of the row the current action targets; the popup buttons and the comment
     * submit listener read it later, so every entry point writes it first.
     */
    private int mCurrentPopupWindowPosition;

    /**
     * Reply target for the next submitted comment, or null for a plain comment; set in
     * onCommentClick and read by mSubmitListener.
     */
    private MiniUserInfo mCurrentReplyTo;
    
    /**
     * True while a like or unlike request is in flight; like and unlike return at once while it is
     * set, so only one such request runs at a time.
     */
    private boolean mLikeing = false;
    /**
     * The like pushed out of a post's list when a new like was added at the front, kept so a
     * failed like or a later unlike can put it back; it is null when nothing was pushed out.
     */
    private LikeInfo mTempLikeInfo;
    /**
     * Post that mTempLikeInfo was taken from; unlike checks it so a stored like is restored only
     * to the post it came from.
     */
    private PostInfo mTempLikePost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_square_list, container, false);
        // The models are fetched before initBaseView because the adapter is built with
        // mUserInfoModel.
        mUserInfoModel = getModel(UserInfoModel.class);
        mGramModel = getModel(GramModel.class);
        
        // initActionsPopupWindow calls isRecommendedTab, so the subclass must be able to answer it
        // this early, before its own view setup.
        initBaseView(v);
        initEmptyView();
        initPaging();
        initActionsPopupWindow(inflater);

        return v;
    }
    
    abstract protected void initEmptyView();

    abstract protected void initPaging();

    abstract protected boolean isRecommendedTab();

    /**
     * Adds a fixed "refreshing" header row to the list: the arrow image is hidden and cleared, the
     * progress is shown and the label is set to the refreshing text. It uses mListView and the
     * refresh container, so it must run after initBaseView; the container's own header loading
     * view is then disabled so the two do not both show.
     */
    protected void initHeaderLoadingView(LayoutInflater inflater) {
        View headerView = inflater.inflate(R.layout.refresh_header, null);
        mHeaderLoadingView = headerView.findViewById(R.id.pull_to_refresh_header);
        ImageView iv = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
        iv.setVisibility(View.GONE);
        iv.clearAnimation();
        iv.setImageDrawable(null);
        View progressLayout = headerView.findViewById(R.id.pull_to_refresh_progress);
        progressLayout.setVisibility(View.VISIBLE);
        TextView tv = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
        tv.setText(R.string.pull_to_refresh_refreshing_label);
        mListView.addHeaderView(headerView);
        mListViewPullToRefreshContainer.setDisableHeaderLoadingView(true);
    }
    
    private void initBaseView(View v) {
        mListView = (ListView) v.findViewById(R.id.square_list);
        mListViewPullToRefreshContainer = (PullToRefreshView) v.findViewById(R.id.square_list_refresh_container);
        // Pulling down on the container is disabled here; refreshing from the top goes through the
        // header loading view instead.
        mListViewPullToRefreshContainer.disableDown();
        // The adapter gets the signed-in uid, which it can compare against post owners.
        mAdapter = new SquareAdapter(getActivity(), getModel(NetModel.class).sdkUserData().uid,
                mUserInfoModel);
        mAdapter.setOnMoreActionClickListener(this);
    }

    private void initActionsPopupWindow(LayoutInflater inflater) {
        View popupView = inflater.inflate(R.layout.item_square_actions_popupwindow, null);
        // The last argument makes the window focusable on creation, but setFocusable(false) below
        // overrides that.
        mActionsPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mActionsPopupWindow.setTouchable(true);
        mActionsPopupWindow.setOutsideTouchable(true);
        // setOutsideTouchable only takes effect when the window has a background drawable, so an
        // empty BitmapDrawable is set to let a touch outside dismiss the popup.
        mActionsPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mActionsPopupWindow.setFocusable(false);

        mCommentActionView = popupView.findViewById(R.id.square_popupwindow_comment_action);
        mLikeActionView = popupView.findViewById(R.id.square_popupwindow_like_action);
        mDeleteActionView = popupView.findViewById(R.id.square_popupwindow_delete_action);
        mCommentActionView.setOnClickListener(this);
        mLikeActionView.setOnClickListener(this);
        mDeleteActionView.setOnClickListener(this);
        
        // The recommend action is only offered in debug builds
        if (VLApplication.isDebugBuild()) {
            mRecommendActionView = (ImageButton) popupView
                    .findViewById(R.id.square_popupwindow_recommend_action);
            // On the recommended tab the button withdraws a recommendation, so it gets a different
            // icon; onRecommendClick picks the matching request the same way.
            if (isRecommendedTab()) {
                mRecommendActionView.setImageResource(R.drawable.btn_headicon_cancle_click);
            } else {
                mRecommendActionView.setImageResource(R.drawable.btn_headicon_comf_click);
            }
            mRecommendActionView.setOnClickListener(this);
            mRecommendActionView.setVisibility(View.VISIBLE);
        }
        
    }
    
    /**
     * No-op when no share bar has been attached through setSquareShareBarView. The animated show
     * or hide runs only when the requested state differs from the current visibility, so repeated
     * calls do not restart the animation.
     */
    protected void showSquareShareBarView(boolean show) {
        if (mSquareShareBarView != null) {
            if ((mSquareShareBarView.getVisibility() == View.VISIBLE) != show) {
                if (show) {
                    mSquareShareBarViewWrapper.show();
                } else {
                    mSquareShareBarViewWrapper.hide();
                }
            }
        }
    }
    
    /**
     * Called from outside with a bottom bar and its animation wrapper; both must be given
     * together, since showSquareShareBarView checks only the view for null and then uses the
     * wrapper.
     */
    public void setSquareShareBarView(SquareShareBottomBar view, AnimationShowHideViewWrapper wrapper) {
        mSquareShareBarView = view;
        mSquareShareBarViewWrapper = wrapper;
    }

    /**
     * Click handler for the popup's buttons; each one acts on the row saved when the popup was
     * opened. mRecommendActionView stays null in non-debug builds, so its branch can only match in
     * debug builds.
     */
    @Override
    public void onClick(View v) {
        if (v == mCommentActionView) {
            onCommentClick(mCurrentPopupWindowPosition, null);
        } else if (v == mLikeActionView) {
            onLikeClick(mCurrentPopupWindowPosition);
        } else if (v == mDeleteActionView) {
            onDeleteClick(mCurrentPopupWindowPosition);
        } else if (v == mRecommendActionView) {
            onRecommendClick(mCurrentPopupWindowPosition);
        }
    }

    /**
     * Saves the row, shows the delete button only when the post's owner uid equals the signed-in
     * uid, and then opens the popup. The negative y offset of the icon's measured height moves the
     * drop-down up so its top lines up with the top of the icon, not its bottom.
     */
    @Override
    public void onMoreActionClick(int position, View iconView) {
        mCurrentPopupWindowPosition = position;

        PostInfo post = (PostInfo) mAdapter.getItem(position);
        if (post.owner.uid == getModel(NetModel.class).sdkUserData().uid) {
            mDeleteActionView.setVisibility(View.VISIBLE);
        } else {
            mDeleteActionView.setVisibility(View.GONE);
        }

        mActionsPopupWindow.showAsDropDown(iconView, 0, -iconView.getMeasuredHeight());
    }

    @Override
    public void onCommentClick(int position, MiniUserInfo replyTo) {
        mCurrentPopupWindowPosition = position;
        mCurrentReplyTo = replyTo;

        mActionsPopupWindow.dismiss();
        showSquareShareBarView(false);
        String hint = getString(R.string.square_comment_hint);
        if (replyTo != null) {
            hint = getString(R.string.square_reply_to) + replyTo.name;
        }
        VLDialog.showCommentBarDialog(getActivity(), mSubmitListener, hint);
    }

    @Override
    public void onLikeClick(int position) {
        mCurrentPopupWindowPosition = position;

        mActionsPopupWindow.dismiss();
        
        final PostInfo post = (PostInfo) mAdapter.getItem(mCurrentPopupWindowPosition);
        if (post.isLiked) {
            unlike(post);
        } else {
            like(post);
        }
        
        
    }
    
    /**
     * Optimistic like: marks the post liked, puts a like by the signed-in user at the front of
     * likes and raises likeCount, then refreshes before the request returns. On failure the
     * changes are undone in a scheduled block and a toast is shown.
     */
    private void like(final PostInfo post) {
        if (mLikeing) return;
        mLikeing = true;
        
        post.isLiked = true;
        final LikeInfo likeInfo = new LikeInfo();
        MiniUserInfo selfInfo = mUserInfoModel.myMiniInfo();
        likeInfo.liker = selfInfo;
        likeInfo.timestamp = System.currentTimeMillis()/1000;
        post.likes.add(0, likeInfo);
        post.likeCount++;
        // Keep at most 5 likes in the list; remember the dropped one so it can be restored
        mTempLikePost = post;
        // Example: a post with 5 likes has 6 after the insert; the old entry at index 5 is saved
        // and removed, leaving the new like plus the first 4. If the request fails, removing the
        // new like leaves 4, and appending the saved one restores the original 5 in order.
        if (post.likes.size() > 5) {
            mTempLikeInfo = post.likes.get(5);
            post.likes.remove(5);
        } else {
            mTempLikeInfo = null;
        }
        mAdapter.notifyDataSetChanged();
        mGramModel.likePost(post.postId, post.owner.uid,
                new ResResultListener<PLikePostResp>() {

                    @Override
                    public void onOpSuccess(PLikePostResp res) {
                        mLikeing = false;
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        VLTaskScheduler.instance.schedule(0, 0,
                                new VLBlock() {
                                    @Override
                                    protected void process(boolean cancelled) {
                                        // Removal is by object identity, so only the entry created
                                        // by this call is taken out.
                                        post.likes.remove(likeInfo);
                                        post.likeCount--;
                                        post.isLiked = false;
                                        if (mTempLikeInfo != null) {
                                            post.likes.add(mTempLikeInfo);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                        showToast(R.string.square_like_failed);
                        mLikeing = false;
                    }
                });
    }
    
    /**
     * Unlike clears isLiked and refreshes at once, but the likes list and likeCount change only
     * after the server confirms. On failure the flag is set back to true.
     */
    private void unlike(final PostInfo post) {
        if (mLikeing) return;
        mLikeing = true;
        post.isLiked = false;
        mAdapter.notifyDataSetChanged();
        mGramModel.unLikePost(post.postId, post.owner.uid,
                new ResResultListener<PUndoLikePostResp>() {

                    @Override
                    public void onOpSuccess(PUndoLikePostResp res) {
                        VLTaskScheduler.instance.schedule(0, 0,
                                new VLBlock() {
                                    @Override
                                    protected void process(boolean cancelled) {
                                        // Finds the first like whose liker uid equals the
                                        // signed-in uid. If none is found, nothing is removed, but
                                        // likeCount still goes down by one.
                                        int index = -1;
                                        for (int i = 0; i < post.likes.size(); i++) {
                                            LikeInfo likeInfo = post.likes.get(i);
                                            if (likeInfo.liker.uid == getModel(NetModel.class)
                                                    .sdkUserData().uid) {
                                                index = i;
                                                break;
                                            }
                                        }
                                        if (index >= 0) {
                                            post.likes.remove(index);
                                            // A like set aside by an earlier like is appended
                                            // again only if it came from this same post.
                                            if (mTempLikeInfo != null && mTempLikePost == post) {
                                                post.likes.add(mTempLikeInfo);
                                            }
                                        }
                                        post.likeCount--;
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                        // On success the in-flight flag is cleared right away, while the failure
                        // path clears it inside the scheduled block together with the rollback.
                        mLikeing = false;
                    }

                    @Override
                    public void onOpFailed(int reqSeq, int reason) {
                        VLTaskScheduler.instance.schedule(0, 0,
                                new VLBlock() {
                                    @Override
                                    protected void process(boolean cancelled) {
                                        mLikeing = false;
                                        post.isLiked = true;
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                        showToast(R.string.square_unlike_failed);
                    }
                });
    }

    @Override
    public void onDeleteClick(final int position) {
        mCurrentPopupWindowPosition = position;
        VLDialog.showOkCancelDialog(getActivity(), getString(R.string.delete_share),
                getString(R.string.confirm_delete_share), getString(R.string.common_dialog_ok),
                getString(R.string.common_dialog_cancel), true, new VLResHandler(0) {

                    @Override
                    protected void handler(boolean positive) {
                        if (positive) {
                            mActionsPopupWindow.dismiss();
                            showProgressDialog(null, getString(R.string.square_deleting), false);

                            // The post is looked up by position when the user confirms, not when
                            // the dialog opened.
                            final PostInfo post = (PostInfo) mAdapter.getItem(position);
                            mGramModel.deletePosts(post.postId,
                                    new ResResultListener<PDeletePostResp>() {

                                        @Override
                                        public void onOpSuccess(final PDeletePostResp res) {
                                            VLTaskScheduler.instance.schedule(0, 0,
                                                    new VLBlock() {
                                                        @Override
                                                        protected void process(boolean cancelled) {
                                                            hideProgressDialog();
                                                            mAdapter.removeItem(post);
                                                            afterDelete(position);
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onOpFailed(int reqSeq, int reason) {
                                            showToast(R.string.square_delete_failed);
                                            hideProgressDialog();
                                        }
                                    });
                        }
                    }

                });
    }
    
    /**
     * Hook for subclasses, called after a deleted post has been removed from the adapter; it does
     * nothing here.
     */
    protected void afterDelete(final int position) {
        
    }
    
    @Override
    public void onRecommendClick(int position) {
        mCurrentPopupWindowPosition = position;
        PostInfo post = (PostInfo) mAdapter.getItem(position);
        showProgressDialog(null, getString(R.string.recommending), false);
        if (isRecommendedTab()) {
            mGramModel.unRecommendPost(post.owner.uid, 
                    post.postId, "", 
                    new ResResultListener<PUndoRecommendPostResp>() {
                        
                        @Override
                        public void onOpSuccess(PUndoRecommendPostResp res) {
                            showToast(R.string.recommend_success);
                            hideProgressDialog();
                        }
                        
                        @Override
                        public void onOpFailed(int reqSeq, int reason) {
                            showToast(R.string.recommend_failed);
                            hideProgressDialog();
                        }
                    });
        } else {
            mGramModel.recommendPost(post.owner.uid, 
                    post.postId, "", 
                    new ResResultListener<PRecommendPostResp>() {
                        
                        @Override
                        public void onOpSuccess(PRecommendPostResp res) {
                            showToast(R.string.recommend_success);
                            hideProgressDialog();
                        }
                        
                        @Override
                        public void onOpFailed(int reqSeq, int reason) {
                            showToast(R.string.recommend_failed);
                            hideProgressDialog();
                        }
                    });
        }
    }

    /**
     * Receives the text from the comment dialog. Empty input is dropped. Otherwise a CommentInfo
     * is added to the front of the saved row's comments and commentCount is raised before the
     * request is sent; on failure that exact object is removed, the count is lowered and a toast
     * is shown.
     */
    private CommentBar.SubmitListener mSubmitListener = new CommentBar.SubmitListener() {

        @Override
        public void onSubmit(String content) {
            if (MyTextUtil.isEmpty(content)) {
                return;
            }

            // The row and reply target come from the last onCommentClick, so they must not be
            // changed between opening the dialog and submitting.
            final PostInfo post = (PostInfo) mAdapter.getItem(mCurrentPopupWindowPosition);
            MiniUserInfo commenter = mUserInfoModel.myMiniInfo();
            final CommentInfo ci = new CommentInfo();
            ci.commenter = commenter;
            // The local copy shows the text after SquareUtils.filterString, while commentPost
            // below is given content as it was submitted.
            ci.content = SquareUtils.filterString(content);
            ci.replyToUser = mCurrentReplyTo;
            ci.timestamp = System.currentTimeMillis() / 1000;

            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                @Override
                protected void process(boolean cancelled) {
                    post.comments.add(0, ci);
                    post.commentCount += 1;
                    mAdapter.notifyDataSetChanged();
                }
            });

            // A uid of 0 is sent when there is no reply target, as judged by
            // SquareUtils.isEmptyUser.
            int replyToUid = 0;
            if (!SquareUtils.isEmptyUser(mCurrentReplyTo)) {
                replyToUid = mCurrentReplyTo.uid;
            }
            mGramModel.commentPost(post.postId,
                    post.owner.uid,
                    replyToUid,
                    content,
                    new ResResultListener<PAddCommentResp>() {

                        @Override
                        public void onOpSuccess(PAddCommentResp res) {
                        }

                        @Override
                        public void onOpFailed(int reqSeq, int reason) {
                            VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                                @Override
                                protected void process(boolean cancelled) {
                                    post.comments.remove(ci);
                                    post.commentCount -= 1;
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                            showToast(R.string.square_comment_failed);
                        }

                    });
        }
    };

    @Override
    public void onRetryClick(View v) {
        VLTaskScheduler.instance.schedule(100, 0, new VLBlock() {
            @Override
            protected void process(boolean cancelled) {
                mPaging.loadingDataBackground();
            }
        });
    }

    @Override
    public void onFollowClick(int position, final View v) {
        final PostInfo post = (PostInfo) mAdapter.getItem(position);
        final Byte relation = mAdapter.getRelation(post.owner.uid);
        if (relation != null) {
            mUserInfoModel.follow(post.owner.uid, new ResultListener() {

                @Override
                public void onOpSuccess() {
                    if (relation.byteValue() == 2) {
                        mAdapter.putRelation(post.owner.uid, (byte) 3);
                    } else {
                        mAdapter.putRelation(post.owner.uid, (byte) 1);
                    }
                    v.setVisibility(View.GONE);
                    showToast(R.string.follow_success);
                }

                @Override
                public void onOpFailed(int reason) {
                    showToast(R.string.follow_error);
                }
            });
        }
    }
    
    /**
     * Run after a refresh from the header finishes: it tells the container the refresh is done,
     * hides the header loading row, and adds the paging footer back.
     */
    protected void afterPullFromHeader() {
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
            @Override
            protected void process(boolean cancelled) {
                mListViewPullToRefreshContainer.onHeaderRefreshComplete();
                mHeaderLoadingView.setVisibility(View.GONE);
                mPaging.addFooterView();
            }
        });
    }
}
