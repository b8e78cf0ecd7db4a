/*
 * Represents a partition of photos grouped by date. It gives a display label, the location, an
 * in-cloud count text, an upload percentage from the attached UploadProgress, and one upload state
 * combined from its items' states.
 */
package com.yy.yyalbum.local;

import com.yy.yyalbum.ui.DateUtils;
import com.yy.yyalbum.vl.VLApplication;

import java.util.Date;
import java.util.List;

public class DatePartition extends SimplePhotoPartition {

	public static class UploadProgress {
		public int mTotalUploadCount;
		public int mUploadedCount;
		public long mId;
	}
	
	public Date mDate;
	public String mLocation;
	public UploadProgress mProgress;
	
	@Override
	public String getLabel() {
		
		return mDate == null ? "" : DateUtils.formatDisplayDateWithSameDay(VLApplication.instance(), mDate);
	}

	@Override
	public String getMoreInfo() {
        return mLocation;
	}

	@Override
	public boolean isShowCountInfoWhileUploading() {
		return true;
	}

	@Override
	public String getCountInfo() {
		
		int inCloudCount = 0;
		List<PhotoItem> items = getPhotoItems();
		for (PhotoItem item : items) {
			// 2 marks a photo that is already in the cloud
			if (item.getPhotoInfo().mInCloud == 2) {
				inCloudCount++;
			}
		}
		
		// An empty partition gives "0/0".
		return inCloudCount + "/" + items.size();
	}

	@Override
	public int getProgress() {
		// Percentage from the attached progress, truncated by integer division; e.g. 3 of 8 gives
		// 37, and a missing progress or a zero total gives 0.
		int progress = mProgress != null && mProgress.mTotalUploadCount != 0 ? mProgress.mUploadedCount * 100 / mProgress.mTotalUploadCount
				: 0;
		return progress;
	}

	@Override
	public int getUploadState() {
		// Any item in state 3 makes the partition 3 at once. Otherwise, all items in state 4 give
		// 4 (an empty list does too), any item in state 1 gives 1, and the rest give 2.
		List<PhotoItem> items = getPhotoItems();
		boolean allInCloud = true;
		boolean inProgress = false;
		for (PhotoItem item : items) {
			switch (item.getUploadState()) {
			case 1:
				inProgress = true;
				allInCloud = false;
				break;
			case 3:
				return 3;
			case 4:
				break;
			default:
				allInCloud = false;
				break;
			}
		}
		if (allInCloud) {
			return 4;
		}
		else if (inProgress) {
			return 1;
		}
		else {
			return 2;
		}
	}
	
}
