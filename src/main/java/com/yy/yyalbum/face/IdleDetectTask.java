/*
 * Runs a round-2 face scan, one photo per doTask call. A call goes on only if the battery and
 * foreground/charging checks pass and both the photo model and face model report their sync and
 * detect flags done. The queue comes from loadIdleUndetectedPhotos. Each head item is processed
 * and marked locally. If processPhoto returns false, its md5 joins a batch for
 * batchMarkFaceDetected. No progress message is broadcast.
 */
package com.yy.yyalbum.face;

import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;
import java.util.List;

public class IdleDetectTask extends FaceDetectTask {

	private static final int SCAN_ROUND = 2;

	/**
	 * Starts true so the first call of a run clears leftovers; reportFinish sets it back.
	 */
	private boolean mIsFinished = true;
	private List<DetectItem> mUndetectedList;
	private ArrayList<String> mToMarkCloudMd5s = new ArrayList<String>();

	public IdleDetectTask() {
		super(3, 2, 10000);
	}

	/**
	 * Ends a run: empties the queue, flushes pending md5s and remaining add/change counts,
	 * broadcasts MSG_FACE_DETECT_DONE, then calls notifyFinish with suc.
	 */
	private void reportFinish(boolean suc) {
		mIsFinished = true;
		if (mUndetectedList != null) {
			mUndetectedList.clear();
		}
		if (!mToMarkCloudMd5s.isEmpty()) {
			mPhotoModel.batchMarkFaceDetected(mToMarkCloudMd5s, SCAN_ROUND, FaceDetector.LIB_VER);
			mToMarkCloudMd5s.clear();
		}
		if (mAddCount > 0) {
			broadcastMessage(YYAlbumConstants.MSG_FACES_ADDED, null, null);
			mAddCount = 0;
		}
		if (mChangeCount > 0) {
			broadcastMessage(YYAlbumConstants.MSG_FACES_CHANGE, null, null);
			mChangeCount = 0;
		}

		broadcastMessage(YYAlbumConstants.MSG_FACE_DETECT_DONE, null, null);
		notifyFinish(suc, null, null);
		VLDebug.logD("done");
	}

	@Override
	protected void doTask(Object data) {
		if (!mIsBatteryOk) {
			VLDebug.logW("break because battery not ok");
			reportFinish(false);
			return;
		}

		if (!YYAlbumBaseActivity.isForeground() && !mIsCharging) {
			VLDebug.logW("break because not foreground/charging");
			reportFinish(false);
			return;
		}

		// Any pending model sync or detection ends this run as unsuccessful and drops its queue.
		if (!mPhotoModel.isDSyncDone() || !mPhotoModel.isLSyncDone()) {
			VLDebug.logW("break because PhotoModel oping");
			reportFinish(false);
			return;
		}

		if (!mFaceModel.isDSyncDone() || !mFaceModel.isDetectDone()) {
			VLDebug.logW("break because FaceModel oping");
			reportFinish(false);
			return;
		}

		if (mIsFinished) {
			mIsFinished = false;
			if (mUndetectedList != null) {
				mUndetectedList.clear();
			}
			mToMarkCloudMd5s.clear();
		}

		if (mUndetectedList == null || mUndetectedList.isEmpty()) {

			if (!mToMarkCloudMd5s.isEmpty()) {
				mPhotoModel.batchMarkFaceDetected(mToMarkCloudMd5s, SCAN_ROUND, FaceDetector.LIB_VER);
				mToMarkCloudMd5s.clear();
			}

			mUndetectedList = mFaceModel.loadIdleUndetectedPhotos();
			VLDebug.logD("idle photoCount=" + mUndetectedList.size());
			// An empty list means nothing is left, so the run ends successfully.
			if (mUndetectedList.isEmpty()) {
				reportFinish(true);
				return;
			}
		}

		DetectItem item = mUndetectedList.remove(0);
		boolean succ = processPhoto(item.md5, item.filePath, item.gtime, SCAN_ROUND);
		if (!succ) {
			// pending cloud marks are flushed in batches
			mToMarkCloudMd5s.add(item.md5);
			// Flushes when the 11th md5 arrives, sending all 11.
			if (mToMarkCloudMd5s.size() > 10) {
				mPhotoModel.batchMarkFaceDetected(mToMarkCloudMd5s, SCAN_ROUND, FaceDetector.LIB_VER);
				mToMarkCloudMd5s.clear();
			}
		}

		// Marked locally whether or not processPhoto succeeded.
		mPhotoModel.markFaceDetectedLocal(item.md5, SCAN_ROUND, FaceDetector.LIB_VER);

		// Interim broadcast above BROAD_CHANGE_STEP; remainders go out in reportFinish.
		if (mAddCount > BROAD_CHANGE_STEP) {
			broadcastMessage(YYAlbumConstants.MSG_FACES_ADDED, null, null);
			mAddCount = 0;
		}

		if (mChangeCount > BROAD_CHANGE_STEP) {
			broadcastMessage(YYAlbumConstants.MSG_FACES_CHANGE, null, null);
			mChangeCount = 0;
		}

		// One photo per call; further work happens only through notifyRerun.
		notifyRerun(data);
	}
}
