/*
 * A list section that holds the face-free photos of one time group, paged from PhotoModel's
 * no-face query within the group's time range. NoFaceSecGroup builds one of these for each time
 * group and passes it the shared exclude list.
 */
package com.yy.yyalbum.person;

import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.photolist.TimeGroupSec;
import com.yy.yyalbum.vl.VLApplication;

import java.util.List;

public class NoFaceSec extends TimeGroupSec {
	private PhotoModel mPhotoModel = VLApplication.instance().getModel(
	        PhotoModel.class);

	public NoFaceSec(PhotoSecGroup secGroup, TimePhotoGroup tGroup) {
	    super(secGroup, tGroup.timeBegin, tGroup);
	    mShowIcon = false;
	    mState = 2;
	    // The default state depends on the parent group's isAllActived(), while the current state
	    // always starts at 2.
	    mDefState = secGroup.isAllActived() ? 2 : 0;
    }

    @Override
	protected List<PhotoInfo> doLoadMorePhotos(long timeBegin, long timeEnd,
	        int offset, int limit) {
		// The base section supplies the time range and paging arguments, so only the data source
		// differs.
		return mPhotoModel.getNoFacePhotos(timeBegin, timeEnd, offset, limit);
	}

}
