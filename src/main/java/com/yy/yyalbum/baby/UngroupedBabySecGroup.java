/*
 * Wraps one UngroupedBabySec in a group that always reports a single section. Its photo count is
 * taken from that section in both doLoadInfo and photoCount, and exclusions are forwarded to the
 * section.
 */
package com.yy.yyalbum.baby;

import com.yy.yyalbum.photolist.DefPhotoSecGroup;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSec;

import java.util.ArrayList;
import java.util.List;

public class UngroupedBabySecGroup extends DefPhotoSecGroup {
    private UngroupedBabySec mUngroupedBabySec;
    
    public UngroupedBabySecGroup(PhotoListDS ds) {
        // fixed group id for the ungrouped baby group
        super(-9223372036854775807L, ds);
        mUngroupedBabySec = new UngroupedBabySec(this, mDS);
        
        mIsExpand = true;
        mIsEnableCover = false;
    }
    
    public void setExcludes(List<String> excludes) {
        mUngroupedBabySec.setExcludes(excludes);
    }

    @Override
    protected void doLoadInfo() {
        mSecCountDB = 1;
        mPhotoCountDB = mUngroupedBabySec.photoCount();
    }
    
    @Override
    public int photoCount() {
        return mUngroupedBabySec.photoCount();
    }

    @Override
    protected List<PhotoSec> doLoadSecs(int offset, int limit) {
        List<PhotoSec> ret = new ArrayList<PhotoSec>();
        // Only the first page returns the section, reset so its photos load afresh. Any later
        // offset gets an empty list, so the section is never listed twice.
        if (offset == 0) {
            mUngroupedBabySec.resetPhotos();
            ret.add(mUngroupedBabySec);
        }
        return ret;
    }

}
