/*
 * Builds the expandable group of photos not assigned to any baby. doLoadInfo reads its section and
 * photo counts from PhotoModel, and doLoadSecs pages through time groups from PhotoModel, wrapping
 * each one in a NoBabySec that receives the current exclude list.
 */
package com.yy.yyalbum.baby;

import com.yy.yyalbum.R;
import com.yy.yyalbum.albumui.MoreSecGroup;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSec;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.List;

public class NoBabySecGroup extends MoreSecGroup {
    private PhotoModel mPhotoModel = VLApplication.instance().getModel(PhotoModel.class);
    
    private List<String> mExcludes;
    
    public NoBabySecGroup(PhotoListDS ds) {
        // fixed group id for the "no baby" group
        super(-9223372036854775805L, ds);
        mIsExpand = true;
        mIsEnableCover = false;
        mExpandText = VLApplication.instance().getString(R.string.expand_no_baby_photos);
    }
    
    /**
     * Only stores the list. Sections already created keep the list they were given, so a new list
     * reaches only sections built by later doLoadSecs calls.
     */
    public void setExcludes(List<String> excludes) {
        mExcludes = excludes;
    }
    
    @Override
    protected void doLoadInfo() {
        mSecCountDB = mPhotoModel.getNoBabyTimeGroupCount();
        mPhotoCountDB = mPhotoModel.getNoBabyPhotoCount();
    }
    
    @Override
    protected List<PhotoSec> doLoadSecs(int offset, int limit) {
        List<PhotoSec> ret = new ArrayList<PhotoSec>();
        List<TimePhotoGroup> groups = mPhotoModel.getNoBabyGroups(offset,
                limit, 100);
        for (TimePhotoGroup group : groups) {
            NoBabySec sec = new NoBabySec(this, group);
            ret.add(sec);
            sec.setExcludes(mExcludes);
        }
        return ret;
    }

}
