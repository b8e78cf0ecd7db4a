/*
 * A section of cloud photos for one TimePhotoGroup, built with that group's start time, that pages
 * its photos from PhotoModel's cloud query over its time span.
 */
package com.yy.yyalbum.cloud;

import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.photolist.TimeGroupSec;
import com.yy.yyalbum.vl.VLApplication;

import java.util.List;

public class CloudSec extends TimeGroupSec {
    private PhotoModel mPhotoModel = VLApplication.instance().getModel(PhotoModel.class);
    
    public CloudSec(PhotoSecGroup secGroup, TimePhotoGroup tGroup) {
        super(secGroup, tGroup.timeBegin, tGroup);
        mShowIcon = false;
        mState = 2;
        // CloudSecGroup.doLoadSecs replaces this 0 with 2 when the group is all-activated.
        mDefState = 0;
    }

    @Override
    protected List<PhotoInfo> doLoadMorePhotos(long timeBegin, long timeEnd, int offset, int limit) {
        return mPhotoModel.getCloudPhotos(timeBegin, timeEnd, offset, limit);
    }
}
