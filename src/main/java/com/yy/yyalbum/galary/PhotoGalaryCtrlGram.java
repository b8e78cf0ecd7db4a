/*
 * Gallery controller for someone else's posted photos, with like, comment and complaint actions.
 * Counts, like state and description for each page come from a PhotoGalaryExtraData list indexed
 * by the page index. The list is redrawn on create, on page change and after a successful request.
 * Like and comment go through GramModel, and on success the entry's fields are changed in place
 * before the redraw. Drag actions, the drag tip and the dynamic download-button check are all
 * turned off.
 */
package com.yy.yyalbum.galary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.yy.sdk.req.ResResultListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.gram.GramModel;
import com.yy.yyalbum.gram.proto.PAddCommentResp;
import com.yy.yyalbum.gram.proto.PLikePostResp;
import com.yy.yyalbum.ui.SimpleCheckImageButton;
import com.yy.yyalbum.ui.SimpleProgressBar;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDialog;
import com.yy.yyalbum.widget.CommentBar;

import java.util.ArrayList;

public class PhotoGalaryCtrlGram extends PhotoGalaryCtrlDownloadDelete {

	private SimpleCheckImageButton mLikeButton;
	private ImageButton mCommentButton;

	private TextView mLikeNumTextView;
	private TextView mCommentNumTextView;
	private TextView mDescTipTextView;

	/**
	 * Entry i belongs to page i. The list may be null, and then the panel shows zeros.
	 */
	private ArrayList<PhotoGalaryExtraData> mExtraDatas;

	private PhotoGalaryDescTipWrapper mDescTipWrapper;
	/**
	 * Pairs the description tip's show and hide. It is shown once per showBottomEditPanel and
	 * hideEditPanel cycle.
	 */
	private boolean mDescTipShown = false;

	private GramModel mGramModel;

	private View.OnClickListener mSomeOnePanelClickListener = new SomeOnePanelClickListener();

	public PhotoGalaryCtrlGram(Context context) {
		super(context);
	}

	@Override
	protected boolean showCustomDragTip() {
		return false;
	}

	@Override
	public boolean allowCustomDragAction() {
		return false;
	}

	@Override
	protected boolean dynamicCheckDownloadBtn() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The redraw only touches views, so it can run before mGramModel is fetched.
		updatePanelDisplay();
		mGramModel = VLApplication.instance().getModel(GramModel.class);
	}

	@Override
	public void setPageIndex(int pageIndex) {
		super.setPageIndex(pageIndex);
		updatePanelDisplay();
	}

	@Override
	public void setExtraDatas(ArrayList<PhotoGalaryExtraData> datas) {
		// The list is only stored, with no redraw. Views catch up on the next page change or
		// action.
		mExtraDatas = datas;
	}

	@Override
	public void handleMenuItemClick(int resId) {
		switch (resId) {
		case R.id.downloadbtn:
			onDownloadBtnClick();
			break;
		case R.id.complaintbtn: {
			// Returns null when the page index is outside the extra data; nothing is opened then.
			PhotoGalaryExtraData extraData = getCurrentExtraData();
			if (extraData == null) {
				break;
			}
			// A null current md5 is sent as an empty string.
			ComplaintTransferData tranData = new ComplaintTransferData(
					extraData.getOwnerUid(), extraData.getPostId(),
					getPhotoCurrentMd5() == null ? "" : getPhotoCurrentMd5());
			PhotoGalaryComplaintActivity
					.startActivitiy(mContext, tranData);
		}
			break;
		}
	}

	private void updatePanelDisplay() {
		if (mExtraDatas != null) {
			// For example, with 3 entries page 3 is out of range and shows zeros.
			if (getPageIndex() >= 0 && getPageIndex() < mExtraDatas.size()) {
				PhotoGalaryExtraData data = mExtraDatas.get(getPageIndex());
				updateByExtraData(data);
			} else {
				useIllegalDisplay();
			}
		} else {
			useIllegalDisplay();
		}
	}

	private void updateByExtraData(PhotoGalaryExtraData data) {
		// The bottom views are null until showBottomEditPanel inflates them, so each one is
		// checked.
		if (mLikeButton != null) {
			mLikeButton.setChecked(data.getIsLike());
		}
		if (mLikeNumTextView != null) {
			mLikeNumTextView.setText(data.getLikeNum() + "");
		}
		if (mCommentNumTextView != null) {
			mCommentNumTextView.setText(data.getCommentNum() + "");
		}
		if (mDescTipTextView != null) {
			mDescTipTextView.setText(data.getDescriptionString() + "");
		}
	}

	private void useIllegalDisplay() {
		if (mLikeButton != null) {
			mLikeButton.setChecked(false);
		}
		if (mLikeNumTextView != null) {
			mLikeNumTextView.setText("0");
		}
		if (mCommentNumTextView != null) {
			mCommentNumTextView.setText("0");
		}
		if (mDescTipTextView != null) {
			mDescTipTextView.setText("");
		}
	}

	@Override
	protected void showTopEditPanel() {
		if (mTopPanelView == null) {
			View someOnePanelView = mTopEditPanel.showEditPannel(mContext,
					R.layout.galary_editpanel_someone, 0);
			mTopPanelView = someOnePanelView;
		} else {
			mTopEditPanel.showEditPannel(mContext, mTopPanelView, 0);
		}

		// Listeners are bound again on every show, not only when the panel is first created.
		ImageButton cancelButton = (ImageButton) mTopPanelView
				.findViewById(R.id.editpanel_cancelbtn);
		cancelButton.setOnClickListener(mSomeOnePanelClickListener);

		ImageButton moreButton = (ImageButton) mTopPanelView
				.findViewById(R.id.someone_morebtn);
		moreButton.setOnClickListener(mSomeOnePanelClickListener);
	}

	@Override
	protected void showBottomEditPanel() {
		if (mBottomPanelView == null) {
			// Inflated once, and later shows reuse the fields. The superclass's
			// mDownloadProgressBar is pointed at this layout's bar.
			View someOnePanelView = LayoutInflater.from(mContext).inflate(
					R.layout.galary_editpanel_likecomment, null);
			mBottomPanelView = someOnePanelView;

			mLikeButton = (SimpleCheckImageButton) mBottomPanelView
					.findViewById(R.id.likebtn);
			// The like state is then set from code by onOpSuccess and updateByExtraData.
			mLikeButton.setCheckedCtrlOutside(true);
			mLikeButton.setOnClickListener(mSomeOnePanelClickListener);

			mCommentButton = (ImageButton) mBottomPanelView
					.findViewById(R.id.commentbtn);
			mCommentButton.setOnClickListener(mSomeOnePanelClickListener);

			mLikeNumTextView = (TextView) mBottomPanelView
					.findViewById(R.id.likenumtextview);
			mCommentNumTextView = (TextView) mBottomPanelView
					.findViewById(R.id.commentnumtextview);
			mDescTipTextView = (TextView) mBottomPanelView
					.findViewById(R.id.desctextview);
			mDownloadProgressBar = (SimpleProgressBar) mBottomPanelView
					.findViewById(R.id.downloadprogressbar);
			mDescTipWrapper = new PhotoGalaryDescTipWrapper(mContext,
					someOnePanelView);
		}
		// The description tip is shown only once until hideEditPanel resets the flag.
		if (!mDescTipShown) {
			mDescTipShown = true;
			mDescTipWrapper.showWholeView();
		}
	}

	@Override
	protected void hideEditPanel() {
		super.hideEditPanel();
		if (mDescTipShown) {
			mDescTipShown = false;
			mDescTipWrapper.hideToolPanelPart();
		}
	}

	private PhotoGalaryExtraData getCurrentExtraData() {
		// Like updatePanelDisplay, this tolerates setExtraDatas never having been called.
		return (mExtraDatas != null && mPageIndex >= 0 && mPageIndex < mExtraDatas.size()) ? mExtraDatas
				.get(mPageIndex) : null;
	}

	private void onLikeBtnClicked() {
		final PhotoGalaryExtraData extraData = getCurrentExtraData();
		if (extraData != null) {
			// A liked post only shows a toast and sends no request.
			if (extraData.getIsLike()) {
				showToast(R.string.has_liked);
			} else {
				mGramModel.likePost(extraData.getPostId(),
						extraData.getOwnerUid(),
						new ResResultListener<PLikePostResp>() {

							@Override
							public void onOpSuccess(PLikePostResp res) {
								mLikeButton.setChecked(true, false);
								extraData.setIsLike(true);
								extraData.setLikeNum(extraData.getLikeNum() + 1);
								updatePanelDisplay();
							}

							@Override
							public void onOpFailed(int seq, int errCode) {
								showToast(R.string.square_like_failed);
							}
						});
			}
		}
	}

	private void onCommentBtnClick() {
		final PhotoGalaryExtraData extraData = getCurrentExtraData();
		if (extraData != null) {
			VLDialog.showCommentBarDialog(mContext,
					new CommentBar.SubmitListener() {

						@Override
						public void onSubmit(String comment) {
							// On success the comment count goes up by one, then the panel is
							// redrawn.
							mGramModel.commentPost(extraData.getPostId(),
									extraData.getOwnerUid(), 0, comment,
									new ResResultListener<PAddCommentResp>() {
										@Override
										public void onOpSuccess(
												PAddCommentResp res) {
											extraData.setCommentNum(extraData
													.getCommentNum() + 1);
											updatePanelDisplay();
											showToast(R.string.square_comment_success);
										}

										@Override
										public void onOpFailed(int seq,
												int errCode) {
											showToast(R.string.square_comment_failed);
										}
									});
						}
					}, mContext.getString(R.string.square_comment_hint));
		}
	}

	/**
	 * One instance handles the top panel's cancel and more buttons and the bottom like and comment
	 * buttons.
	 */
	private class SomeOnePanelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.editpanel_cancelbtn:
				onCancelBtnClick();
				break;
			case R.id.likebtn:
				notifyChangedExtraData();
				onLikeBtnClicked();
				break;
			case R.id.commentbtn:
				notifyChangedExtraData();
				onCommentBtnClick();
				break;
			case R.id.someone_morebtn:
				// Opens the popup built from layout_galary_grampopup.
				showMorePopupMenu(R.layout.layout_galary_grampopup);
				break;
			}
		}

	}
}
