/*
 * Keeps one upload progress record per calendar day, keyed by the start-of-day millisecond value.
 * requireUploadProgress creates a record on demand under a lock on the map, while
 * findUploadProgress only looks one up, so the two notify methods change counts only for days
 * already registered. Whenever the total and uploaded counts become equal, both are reset to zero.
 */
package com.yy.yyalbum.local;

import com.yy.yyalbum.ui.DateUtils;

import java.util.HashMap;
import java.util.Map;

class PhotoProgressHolder {
	private static final boolean DEBUG = false;
	protected Map<Long, DatePartition.UploadProgress> mProgressMap;
	LocalPhotoFragment mLocalPhotoFragment;
	
	public PhotoProgressHolder(LocalPhotoFragment lpf) {
		mProgressMap = new HashMap<Long, DatePartition.UploadProgress>();
		mLocalPhotoFragment = lpf;
	}
	
	protected DatePartition.UploadProgress requireUploadProgress(long time) {
		// Normalising to the day start makes, for example, 09:00 and 21:00 of the same day share
		// one key and so one record.
		long beginTime = DateUtils.getBeginTimeMillisOfDay(time);
		DatePartition.UploadProgress up = null;
		synchronized (mProgressMap) {
			up = mProgressMap.get(Long.valueOf(beginTime));
			if (up == null) {
				up = new DatePartition.UploadProgress();
				mProgressMap.put(Long.valueOf(beginTime), up);
			}
		}
		return up;
	}

	protected DatePartition.UploadProgress findUploadProgress(long time) {
		long beginTime = DateUtils.getBeginTimeMillisOfDay(time);
		synchronized (mProgressMap) {
			return mProgressMap.get(Long.valueOf(beginTime));
		}
	}

	/**
	 * If the day has no record yet, the cancel is ignored rather than creating one.
	 */
	protected void notifyUploadCancel(long time) {
		DatePartition.UploadProgress up = findUploadProgress(time);
		if (up != null) {
			up.mTotalUploadCount--;
			if (up.mTotalUploadCount == up.mUploadedCount) {
				up.mUploadedCount = 0;
				up.mTotalUploadCount = 0;
			}
		}
	}

	protected void notifyUploadStart(long time) {
		DatePartition.UploadProgress up = findUploadProgress(time);
		if (up != null) {
			up.mTotalUploadCount++;
			if (up.mTotalUploadCount == up.mUploadedCount) {
				up.mUploadedCount = 0;
				up.mTotalUploadCount = 0;
			}
		}
	}
}
