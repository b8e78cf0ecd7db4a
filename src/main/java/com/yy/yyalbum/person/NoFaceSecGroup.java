/*
 * An expandable group that lists photos without faces, split into time sections. doLoadInfo fills
 * the section and photo totals from the database. doLoadSecs turns each page of no-face time
 * groups into a NoFaceSec that receives this group's exclude list.
 */
package com.yy.yyalbum.person;

import com.yy.yyalbum.R;
import com.yy.yyalbum.albumui.MoreSecGroup;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSec;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.List;

public class NoFaceSecGroup extends MoreSecGroup {
    private PhotoModel mPhotoModel = VLApplication.instance().getModel(
            PhotoModel.class);
    private List<String> mExcludes;

    public NoFaceSecGroup(PhotoListDS ds) {
        super(-9223372036854775805L, ds);
        mIsExpand = true;
        mIsEnableCover = false;
        mExpandText = VLApplication.instance().getString(
                R.string.expand_no_face_photos);
    }

    /**
     * Stores the list by reference, and only sections built by later doLoadSecs calls receive it.
     * Sections built earlier keep whatever list they were given.
     */
    public void setExcludes(List<String> excludes) {
	    mExcludes = excludes;
    }

    @Override
    protected void doLoadInfo() {
        mSecCountDB = mPhotoModel.getNoFaceTimeGroupCount();
        mPhotoCountDB = mPhotoModel.getNoFacePhotoCount();
    }

    @Override
    protected List<PhotoSec> doLoadSecs(int offset, int limit) {
        List<PhotoSec> ret = new ArrayList<PhotoSec>();
        List<TimePhotoGroup> groups = mPhotoModel.getNoFaceGroups(offset, limit,
                100);
        for(TimePhotoGroup group : groups) {
            NoFaceSec sec = new NoFaceSec(this, group);
            ret.add(sec);
            sec.setExcludes(mExcludes);
        }
        return ret;
    }
}
