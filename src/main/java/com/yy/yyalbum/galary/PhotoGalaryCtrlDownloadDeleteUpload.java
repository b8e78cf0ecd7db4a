/*
 * Shows and controls the upload progress of one photo being made private, in the top edit panel.
 * makePhotoPrivacy records the photo's md5, registers a PrivacyModel progress listener and shows
 * 0%. Each listener callback is re-posted through VLTaskScheduler and applied only if its md5
 * still matches. Reaching 100 starts a 5-second block that hides the panel, runs the privacy
 * delayed delete and clears the md5. The md5 and last progress are kept in the Bundle, and the
 * first showTopEditPanel rebuilds the panel from them or from UploadModel.
 */
package com.yy.yyalbum.galary;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.yy.yyalbum.R;
import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.cache.ImageSizeType;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.privacy.PrivacyModel;
import com.yy.yyalbum.ui.PhotoProgressImageView;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;

public class PhotoGalaryCtrlDownloadDeleteUpload extends PhotoGalaryCtrlDownloadDelete {

	/**
	 * One instance serves both the panel's cancel button and the cancel-privacy view, and
	 * dispatches on view id.
	 */
	private PrivacyUploadPanelClickListener mPrivacyUploadPanelClickListener = new PrivacyUploadPanelClickListener();

	private PhotoProgressImageView mProgressImageView;
	private View mCancelPrivacyView;
	/**
	 * Pending 5-second hide task. It is non-null only while scheduled, and cancelTimelyHideTask
	 * cancels it and resets it to null.
	 */
	private VLBlock mTimelyHideBlock;

	/**
	 * Md5 of the photo whose progress is shown, or "" for none. It must stay non-null, because
	 * updateProgressView and the listener call equals on it.
	 */
	private String mRequestPrivacyPhotoMd5 = "";
	/**
	 * Last shown percentage, 0 to 100. The value 100 means the upload finished, which changes what
	 * the cancel-privacy view does.
	 */
	private int mPrivacyProgress = 0;
	private PrivacyUploadProgressDataChangeListener mUploadProgressDataChangeListener = new PrivacyUploadProgressDataChangeListener();

	public PhotoGalaryCtrlDownloadDeleteUpload(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The key must have been written by onSave, because toString is called on the result
			// without a check.
			mRequestPrivacyPhotoMd5 = savedInstanceState.getCharSequence(
					"mCurrentUploadingPhotoMd5").toString();
			mPrivacyProgress = savedInstanceState.getInt("mPrivacyProgress");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSave(Bundle outState) {
		outState.putCharSequence("mCurrentUploadingPhotoMd5",
				mRequestPrivacyPhotoMd5);
		outState.putInt("mPrivacyProgress", mPrivacyProgress);
		super.onSave(outState);
	}

	@Override
	public void onRestore(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mRequestPrivacyPhotoMd5 = savedInstanceState.getCharSequence(
					"mCurrentUploadingPhotoMd5").toString();
			mPrivacyProgress = savedInstanceState.getInt("mPrivacyProgress");
		}
		super.onRestore(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// The listener is cleared so the model stops posting to this controller, and the hide
		// block is cancelled so it cannot touch the views later. Because that block would have run
		// the delayed delete, it is run here directly.
		VLApplication.instance().getModel(PrivacyModel.class)
				.setUploadProgressDataChangeListener(null);
		cancelTimelyHideTask();
		runPrivacyDelayDelete();
		super.onDestroy();
	}

	@Override
	protected void showTopEditPanel() {
		// Views are looked up and state restored only on first show. Later calls just re-show the
		// cached panel.
		if (mTopPanelView == null) {
			mTopPanelView = mTopEditPanel.showEditPannel(mContext,
					R.layout.galary_editpanel_privacy_upload, 0);
			View cancelBtnView = mTopPanelView
					.findViewById(R.id.editpanel_cancelbtn);
			mProgressImageView = (PhotoProgressImageView) mTopPanelView
					.findViewById(R.id.progressimageview);
			mCancelPrivacyView = (View) mTopPanelView
					.findViewById(R.id.cancelprivacyview);

			cancelBtnView.setOnClickListener(mPrivacyUploadPanelClickListener);
			mCancelPrivacyView
					.setOnClickListener(mPrivacyUploadPanelClickListener);

			// There are three cases. A finished upload redraws the final state, no md5 leaves the
			// views as inflated, and otherwise the UploadModel record decides.
			if (mPrivacyProgress == 100) {
				updateProgressView(new PrivacyModel.PrivacyUploadProgressData(
						100));
			} else if (mRequestPrivacyPhotoMd5 == null
					|| mRequestPrivacyPhotoMd5.equals("")) {
				// do nothing
			} else {
				UploadModel mModel = VLApplication.instance().getModel(
						UploadModel.class);
				UploadModel.UploadInfo info = mModel
						.getUploadInfo(mRequestPrivacyPhotoMd5);
				if (info != null) {
					if (info.status != TaskStatus.TASK_UNKNOWN) {
						// For example, 300 of 1200 bytes uploaded gives 0.25 * 100 = 25.
						int progress = (int) (((float) info.uploadedSize)
								/ ((float) info.totalSize) * 100f);
						updateProgressView(new PrivacyModel.PrivacyUploadProgressData(
								progress));

						PrivacyModel model = VLApplication.instance().getModel(
								PrivacyModel.class);
						// The listener is registered again so that progress after a restore
						// reaches this panel.
						model.setUploadProgressDataChangeListener(mUploadProgressDataChangeListener);
					} else {
						// A TASK_UNKNOWN record hides the panel, while a missing record leaves it
						// untouched.
						hidePrivacyProgressPanelView();
					}
				}
			}
		} else {
			mTopEditPanel.showEditPannel(mContext, mTopPanelView, 0);
		}
	}

	/**
	 * The last progress is kept in mPrivacyProgress for onSave and the cancel click. At 100 the
	 * ring and shadow mask are hidden, and below 100 both show the value. An empty md5 hides
	 * everything instead.
	 */
	private void updateProgressView(PrivacyModel.PrivacyUploadProgressData data) {
		if (!mRequestPrivacyPhotoMd5.equals("")) {
			mProgressImageView.setPhoto(mRequestPrivacyPhotoMd5, ImageCat.NORMAL,
					ImageSizeType.THUMBNAIL);
			int progress = data.mProgress;
			mPrivacyProgress = progress;
			if (progress == 100) {
				mProgressImageView.setVisibility(View.VISIBLE);
				mProgressImageView.setProgressVisible(false);
				mProgressImageView.setProgress(100);
				mProgressImageView.setShadowMaskVisible(false);
				mCancelPrivacyView.setVisibility(View.VISIBLE);
			} else {
				mProgressImageView.setVisibility(View.VISIBLE);
				mProgressImageView.setProgressVisible(true);
				mProgressImageView.setProgress(progress);
				mProgressImageView.setShadowMaskVisible(true);
				mCancelPrivacyView.setVisibility(View.VISIBLE);
			}
			checkTimelyHide(progress);
		} else {
			hidePrivacyProgressPanelView();
		}
	}

	private void checkTimelyHide(int progress) {
		// Any earlier timer is cancelled first, so only the latest 100 update counts. An update
		// below 100, such as a restarted upload, leaves no hide pending.
		cancelTimelyHideTask();
		if (progress == 100) {
			mTimelyHideBlock = createTimelyHideBlock();
			VLTaskScheduler.instance.schedule(5000, 0, mTimelyHideBlock);
		}
	}

	private void cancelTimelyHideTask() {
		if (mTimelyHideBlock != null) {
			VLTaskScheduler.instance.cancel(mTimelyHideBlock, false);
			mTimelyHideBlock = null;
		}
	}

	private void hidePrivacyProgressPanelView() {
		// INVISIBLE keeps the layout space. Progress is reset to 100 with the mask off.
		mProgressImageView.setVisibility(View.INVISIBLE);
		mProgressImageView.setProgressVisible(false);
		mProgressImageView.setProgress(100);
		mProgressImageView.setShadowMaskVisible(false);
		mCancelPrivacyView.setVisibility(View.INVISIBLE);
	}

	private void runPrivacyDelayDelete() {
		PrivacyModel mPrivacyModel = VLApplication.instance().getModel(
				PrivacyModel.class);
		mPrivacyModel.runPrivacyDelayDelete();
	}

	@Override
	protected void makePhotoPrivacy(String photoMd5) {
		// Any delayed delete left from the previous photo is flushed before its md5 is replaced.
		// Listener and 0% are set up before super starts the privacy request.
		runPrivacyDelayDelete();
		mRequestPrivacyPhotoMd5 = photoMd5;
		PrivacyModel model = VLApplication.instance().getModel(
				PrivacyModel.class);
		model.setUploadProgressDataChangeListener(mUploadProgressDataChangeListener);
		updateProgressView(new PrivacyModel.PrivacyUploadProgressData(0));
		super.makePhotoPrivacy(photoMd5);
	}

	private VLBlock createTimelyHideBlock() {
		// The md5 is cleared last, so later callbacks for that photo no longer match and cannot
		// re-show the panel.
		VLBlock hideBlock = new VLBlock() {
			@Override
			protected void process(boolean isTimeout) {
				hidePrivacyProgressPanelView();
				runPrivacyDelayDelete();
				mRequestPrivacyPhotoMd5 = "";
			}
		};
		return hideBlock;
	}

	class PrivacyUploadProgressDataChangeListener implements
			PrivacyModel.UploadProgressDataChangeListener {

		@Override
		public void onProgressDataChanged(final String photoMd5,
				final PrivacyModel.PrivacyUploadProgressData data) {
			// The view update runs in a scheduled VLBlock rather than inside the callback. Events
			// for any other md5 are dropped.
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean isTimeout) {
					if (mRequestPrivacyPhotoMd5.equals(photoMd5)) {
						updateProgressView(data);
					}
				}
			});
		}

		@Override
		public void onStart(final String photoMd5) {
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean isTimeout) {
					if (mRequestPrivacyPhotoMd5.equals(photoMd5)) {
						updateProgressView(new PrivacyModel.PrivacyUploadProgressData(
								0));
					}
				}
			});
		}

		@Override
		public void onSuccess(String photoMd5) {

		}

		@Override
		public void onFailure(String photoMd5) {

		}

		@Override
		public void onFinish(final String photoMd5) {
			VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
				@Override
				protected void process(boolean isTimeout) {
					if (mRequestPrivacyPhotoMd5.equals(photoMd5)) {
						// A finish forces 100, which starts the 5-second hide.
						updateProgressView(new PrivacyModel.PrivacyUploadProgressData(
								100));
					}
				}
			});
		}

	}

	class PrivacyUploadPanelClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.editpanel_cancelbtn:
				onCancelBtnClick();
				break;
			case R.id.cancelprivacyview:
				// Puts the photo back in the gallery. A finished upload is taken off the delay
				// list and its privacy flag cleared, and an unfinished one is cancelled.
				hidePrivacyProgressPanelView();
				revertRemovedPhoto();
				PrivacyModel privacyModel = VLApplication.instance().getModel(
						PrivacyModel.class);
				if (mPrivacyProgress == 100) {
					privacyModel.removeFromPrivacyDelayList(mRequestPrivacyPhotoMd5);
					privacyModel.setPhotoPrivacy(mRequestPrivacyPhotoMd5, false);
				} else {
					privacyModel
							.cancelPrivacyPhotoUpload(mRequestPrivacyPhotoMd5);
				}
				mRequestPrivacyPhotoMd5 = "";
				break;
			}
		}

	}
}
