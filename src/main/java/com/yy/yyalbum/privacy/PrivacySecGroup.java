/*
 * Shows the privacy album as one expanded group without a cover. doLoadInfo takes the section and
 * photo counts from PhotoModel's privacy queries. doLoadSecs wraps each privacy time group in a
 * section. Each section then loads more photos with getPrivacyPhotos for its own time range.
 */
package com.yy.yyalbum.privacy;

import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.DefPhotoSecGroup;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSec;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.photolist.TimeGroupSec;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The one expanded group of the privacy album: private cloud photos in time sections.
 */
public class PrivacySecGroup extends DefPhotoSecGroup {
	/**
	 * The model is looked up once when the group is built, and every load goes through it.
	 */
	private PhotoModel mPhotoModel = VLApplication.instance().getModel(PhotoModel.class);

	public PrivacySecGroup(PhotoListDS ds) {
		super(PhotoSecGroup.PRIVACY_GROUPID, ds);
		mIsExpand = true;
		mIsEnableCover = false;
	}

	@Override
	protected void doLoadInfo() {
		mSecCountDB = mPhotoModel.getPrivacyTimeGroupCount();
		mPhotoCountDB = mPhotoModel.getPrivacyPhotoCount();
	}

	@Override
	protected List<PhotoSec> doLoadSecs(int offset, int limit) {
		List<PhotoSec> ret = new ArrayList<PhotoSec>();
		// offset and limit page through time groups, and each returned group becomes one section
		// in the same order.
		for (TimePhotoGroup group : mPhotoModel.getPrivacyGroups(offset, limit, 100)) {
			ret.add(new PrivacySec(this, group));
		}
		return ret;
	}

	private class PrivacySec extends TimeGroupSec {
		PrivacySec(PhotoSecGroup secGroup, TimePhotoGroup tGroup) {
			super(secGroup, tGroup.timeBegin, tGroup);
			mShowIcon = false;
			mState = 2;
			// The default state copies mState when isAllActived() is true for the group, and is 0
			// otherwise.
			mDefState = secGroup.isAllActived() ? 2 : 0;
		}

		@Override
		protected List<PhotoInfo> doLoadMorePhotos(long timeBegin, long timeEnd, int offset, int limit) {
			return mPhotoModel.getPrivacyPhotos(timeBegin, timeEnd, offset, limit);
		}
	}
}
