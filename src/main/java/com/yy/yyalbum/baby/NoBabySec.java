/*
 * Holds a time-bucket section of the no-baby group that pages its photos through PhotoModel's
 * no-baby query. Its range starts at the time group's begin time, and the section shows no icon.
 * Its default state follows the owning group's all-actived flag.
 */
package com.yy.yyalbum.baby;

import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.photolist.TimeGroupSec;
import com.yy.yyalbum.vl.VLApplication;

import java.util.List;

/**
 * Time-bucket section of photos with no baby in them, paged through the no-baby query.
 */
public class NoBabySec extends TimeGroupSec {
    private PhotoModel mPhotoModel = VLApplication.instance().getModel(PhotoModel.class);

    public NoBabySec(PhotoSecGroup secGroup, TimePhotoGroup tGroup) {
        super(secGroup, tGroup.timeBegin, tGroup);
        // The section always starts in state 2. Its default state is 2 when the group is
        // all-actived and 0 otherwise; BabyEditDS sets that flag to true.
        mShowIcon = false;
        mState = 2;
        mDefState = secGroup.isAllActived() ? 2 : 0;
    }

    @Override
    protected List<PhotoInfo> doLoadMorePhotos(long timeBegin, long timeEnd, int offset, int limit) {
        // Each page is bounded by the time range of this section, plus the offset and limit that
        // the base class asks for.
        return mPhotoModel.getNoBabyPhotos(timeBegin, timeEnd, offset, limit);
    }
}
