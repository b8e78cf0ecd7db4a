/*
 * Runs a round-1 face scan, one photo per doTask call. Each call checks battery and
 * foreground/charging state and refills its queue from loadFstUndetectedPhotos when the queue is
 * empty. It then processes the head item, marks it locally, broadcasts progress and calls
 * notifyRerun. md5s for which processPhoto returns false are batched into batchMarkFaceDetected.
 * reportFinish flushes pending marks and counts, broadcasts done and calls notifyFinish.
 */
package com.yy.yyalbum.face;

import com.yy.yyalbum.YYAlbumBaseActivity;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.vl.VLDebug;

import java.util.ArrayList;
import java.util.List;

public class FstDetectTask extends FaceDetectTask {

	private static final int SCAN_ROUND = 1;

	/**
	 * Starts true so the first doTask of a run resets the queue and counters; reportFinish sets it
	 * back so the next run starts clean.
	 */
	private boolean mIsFinished = true;
	/**
	 * Sum of every list loaded in one run; a load of 20 and then a reload of 5 gives 25.
	 */
	private int mTotalTaskCount = 0;
	private int mDoneTaskCount = 0;
	private List<DetectItem> mUndetectedList;
	/**
	 * Queued md5s awaiting batchMarkFaceDetected, flushed at 11 entries, before each reload and on
	 * finish.
	 */
	private ArrayList<String> mToMarkCloudMd5s = new ArrayList<String>();

	public FstDetectTask() {
		super(3, 2, 3000);
	}

	public boolean isFinished() {
		return mIsFinished;
	}

	private void reportFinish(boolean suc) {
		mIsFinished = true;
		if (mUndetectedList != null) {
			mUndetectedList.clear();
		}
		mTotalTaskCount = 0;
		mDoneTaskCount = 0;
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
		// Checked on every call, so a run stops mid-list when the condition fails and the rest of
		// the queue is dropped.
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

		if (mIsFinished) {
			mIsFinished = false;
			if (mUndetectedList != null) {
				mUndetectedList.clear();
			}
			mTotalTaskCount = 0;
			mDoneTaskCount = 0;
			mToMarkCloudMd5s.clear();
		}

		if (mUndetectedList == null || mUndetectedList.isEmpty()) {

			// Flush queued md5s before fetching the next list.
			if (!mToMarkCloudMd5s.isEmpty()) {
				mPhotoModel.batchMarkFaceDetected(mToMarkCloudMd5s, SCAN_ROUND, FaceDetector.LIB_VER);
				mToMarkCloudMd5s.clear();
			}

			mUndetectedList = mFaceModel.loadFstUndetectedPhotos();
			VLDebug.logD("fst photoCount=" + mUndetectedList.size());
			// Adds instead of assigning, so the total spans reloads within the run.
			mTotalTaskCount += mUndetectedList.size();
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
			// Greater than 10, so the 11th queued md5 triggers a flush of all 11.
			if (mToMarkCloudMd5s.size() > 10) {
				mPhotoModel.batchMarkFaceDetected(mToMarkCloudMd5s, SCAN_ROUND, FaceDetector.LIB_VER);
				mToMarkCloudMd5s.clear();
			}
		}

		// Every processed photo is marked locally, whatever processPhoto returned.
		mPhotoModel.markFaceDetectedLocal(item.md5, SCAN_ROUND, FaceDetector.LIB_VER);

		// Interim broadcast only above BROAD_CHANGE_STEP; smaller remainders are sent by
		// reportFinish.
		if (mAddCount > BROAD_CHANGE_STEP) {
			broadcastMessage(YYAlbumConstants.MSG_FACES_ADDED, null, null);
			mAddCount = 0;
		}

		if (mChangeCount > BROAD_CHANGE_STEP) {
			broadcastMessage(YYAlbumConstants.MSG_FACES_CHANGE, null, null);
			mChangeCount = 0;
		}

		mDoneTaskCount += 1;
		// Payload is {total, done}; after 3 of 25 photos it carries 25 and 3.
		broadcastMessage(YYAlbumConstants.MSG_FACE_DETECT_PROGRESS, new Object[] {
				mTotalTaskCount, mDoneTaskCount }, null);

		notifyRerun(data);
	}
}
