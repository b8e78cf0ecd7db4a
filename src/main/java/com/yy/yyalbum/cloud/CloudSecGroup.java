/*
 * Holds the group of cloud sections, which starts expanded and has no cover. It fills its counts
 * from PhotoModel and builds one CloudSec for each TimePhotoGroup in a loaded page.
 */
package com.yy.yyalbum.cloud;

import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.DefPhotoSecGroup;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSec;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.List;

public class CloudSecGroup extends DefPhotoSecGroup {
    protected PhotoModel mPhotoModel = VLApplication.instance().getModel(PhotoModel.class);
    
    public CloudSecGroup(PhotoListDS ds) {
        super(-9223372036854775803L, ds);
        mIsExpand = true;
        mIsEnableCover = false;
        mFlagType = 1;
    }

    @Override
    protected void doLoadInfo() {
        mSecCountDB = mPhotoModel.getCloudTimeGroupCount();
        mPhotoCountDB = mPhotoModel.getCloudPhotoCount();
    }
    
    /**
     * Being protected, this lets a subclass supply its own section type while doLoadSecs stays
     * unchanged.
     */
    protected CloudSec createCloudSec(TimePhotoGroup group) {
        return new CloudSec(this, group);
    }

    @Override
    protected List<PhotoSec> doLoadSecs(int offset, int limit) {
        List<PhotoSec> ret = new ArrayList<PhotoSec>();
        List<TimePhotoGroup> groups = mPhotoModel.getCloudGroups(offset, limit, 100);
        for(TimePhotoGroup group : groups) {
            CloudSec sec = createCloudSec(group);
            // Each new section's default state follows setAllActived: 2 when all sections are
            // activated and 0 otherwise, overriding the 0 set in CloudSec's constructor.
            sec.mDefState = isAllActived() ? 2 : 0;
            ret.add(sec);
        }
        return ret;
    }
}
