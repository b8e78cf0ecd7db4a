/*
 * Base photo-list fragment for face screens that shows face-detection progress. It listens for
 * detection-done and detection-progress messages and keeps the latest progress text in
 * mDetectingTip. That text is shown again after the view is created and after each list refresh,
 * and it is hidden when detection ends. Off-main-thread updates are posted through
 * VLTaskScheduler. Subclasses supply the tip and count string resources. Clicking a badged photo
 * clears its badge, and also the album's new-photo flag when the photo comes from an AlbumSec.
 */
package com.yy.yyalbum.albumui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.album.AlbumModel;
import com.yy.yyalbum.face.FaceModel;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.photolist.PhotoDataWrap;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoItemView;
import com.yy.yyalbum.photolist.PhotoListFragment;
import com.yy.yyalbum.photolist.PhotoSec;
import com.yy.yyalbum.ui.LoadingView;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLTaskScheduler;
import com.yy.yyalbum.vl.VLUtils;

import java.util.List;

public abstract class FaceFragment extends PhotoListFragment {
	
	/**
	 * Latest formatted progress text, null once detection is done, so a recreated view shows the
	 * last progress instead of the generic tip.
	 */
	private String 	mDetectingTip;
	protected FaceModel mFaceModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShowMobileNetOffTip = true;
		// Detection done ends the tip; detection progress updates it.
		registerMessageIds(YYAlbumConstants.MSG_FACE_DETECT_DONE, YYAlbumConstants.MSG_FACE_DETECT_PROGRESS);
	}
	
	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		mFaceModel = getModel(FaceModel.class);
		// Skipped while the loading view is up; updateDetectingTipInMain sends progress to that
		// view instead.
		if (mFaceModel.isDetecting() && !isLoadingViewOnShow()) {
			if (!TextUtils.isEmpty(mDetectingTip)) {
				showPbTvTopTip(mDetectingTip, true);
			}
			else {
				showPbTvTopTip(getString(getDetectingTipRes()), true);
			}
		}
		return v;
	}
	
	@Override
	public void onMessage(int msgId, Object msgParam) {
		super.onMessage(msgId, msgParam);
		if (msgId == YYAlbumConstants.MSG_FACE_DETECT_DONE) {
			hideDetectingTip();
		}
		else if (msgId == YYAlbumConstants.MSG_FACE_DETECT_PROGRESS) {
			// Progress message carries {total count, done count}
			Object[] arr = (Object[]) msgParam;
			// The tip reads done/total, so the done count arr[1] is passed first (the parameters of
			// updateDetectingTip are named totalCount/sizeCount but hold done/total).
			this.updateDetectingTip((Integer) arr[1], (Integer) arr[0]);
		}
	}

	/**
	 * Clears the text first so handleListItems will not show it again. The hide is posted to the
	 * main thread when called from elsewhere.
	 */
	private void hideDetectingTip() {
		mDetectingTip = null;
		if (!isDetached()) {
			if (VLUtils.threadInMain()) {
				hidePbTvTopTip();
			}
			else {
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						hidePbTvTopTip();
					}
				});
			}
		}
	}
	
	/**
	 * Skipped once the fragment is detached. From a background thread, both counts are captured
	 * into the posted block.
	 */
	private void updateDetectingTip(final int totalCount, final int sizeCount) {
		if (!isDetached()) {
			if (VLUtils.threadInMain()) {
				updateDetectingTipInMain(totalCount, sizeCount);
			}
			else {
				VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						updateDetectingTipInMain(totalCount, sizeCount);
					}
				});
			}
		}
	}
	
	private void updateDetectingTipInMain(int totalCount, int sizeCount) {
		// getString needs the fragment attached to an activity.
		if (getActivity() == null) return;

		mDetectingTip = getString(getDetectingCountRes(), totalCount, sizeCount);
		// While the loading view is shown, progress goes into it as message and count; otherwise
		// it appears as the top tip.
		if (isLoadingViewOnShow()) {
			if (mLoadingView instanceof LoadingView) {
				LoadingView view = (LoadingView) mLoadingView;
				view.setMessageAndProgress(getString(getDetectingTipRes()), 
						getString(R.string.process_count, totalCount, sizeCount));
			}
		}
		else {
			showPbTvTopTip(mDetectingTip, true);
		}
	}
	
	/**
	 * After each list refresh, the stored tip is shown again if detection is running and no
	 * loading view is up. Otherwise the tip is hidden, which also happens when detection runs
	 * behind a loading view.
	 */
	@Override
	protected void handleListItems(List<PhotoDataWrap> listItems) {
		super.handleListItems(listItems);
		if (getModel(FaceModel.class).isDetecting()
				&& !isLoadingViewOnShow()) {
			if (!TextUtils.isEmpty(mDetectingTip)) {
				showPbTvTopTip(mDetectingTip, true);
			}
		}
		else {
			hidePbTvTopTip();
		}
	}

	abstract protected int getDetectingCountRes();
	abstract protected int getDetectingTipRes();
	
	/**
	 * The stored flag is cleared only for AlbumSec photos, but the badge clears in memory for any
	 * section before the base click handling runs.
	 */
	@Override
	public void onPhotoItemClicked(PhotoItemView item, View v, PhotoItem photo) {
		if (photo.showNoti()) {
			PhotoSec sec = photo.sec();
			if (sec instanceof AlbumSec) {
				getModel(AlbumModel.class)
					.clearNewPhotoFlagDB(((AlbumSec)sec).mAlbumId, photo.photoMd5());
			}
			photo.setShowNoti(false);
			item.updateNoti();
		}
		
		super.onPhotoItemClicked(item, v, photo);
	}

	/**
	 * Shows the detection tip while background processing is reported, otherwise the plain loading
	 * text.
	 */
	@Override
	protected View getLoadingView() {
		LoadingView view = new LoadingView(getActivity());
		if (isBackgroundProcessing()) {
			view.setMessageOnly(getString(getDetectingTipRes()));
		}
		else {
			view.setMessageOnly(getString(R.string.photo_loading));
		}
		return view;
	}
	
	@Override
	protected boolean isBackgroundProcessing() {
		FaceModel faceModel = getModel(FaceModel.class);
		// Only the online state counts as logged in. While sync or detection is unfinished, the list
		// counts as still processing.
		boolean loggedInFlag = getModel(NetModel.class).loginST() == NetModel.ST_LOGIN_ONLINE;
		return faceModel.isDetecting() 
				|| (loggedInFlag && (!faceModel.isDSyncDone() || !faceModel.isDetectDone()));
	}
}
