/*
 * Wraps one UngroupedFaceSec in an always-expanded group without a cover. Its count comes from
 * that section, and excludes are forwarded to it.
 */
package com.yy.yyalbum.person;

import com.yy.yyalbum.photolist.DefPhotoSecGroup;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSec;

import java.util.ArrayList;
import java.util.List;

public class UngroupedFaceSecGroup extends DefPhotoSecGroup {

	public UngroupedFaceSecGroup(PhotoListDS ds) {
		super(Long.MIN_VALUE+1, ds);
		mIsExpand = true;
		mIsEnableCover = false;
	}
	
	/**
	 * Field initializers run after the superclass constructor, so this sees whatever mDS that
	 * constructor assigned.
	 */
	private UngroupedFaceSec mUngroupedFaceSec = new UngroupedFaceSec(this, mDS);
	
	public void setExcludes(List<String> excludes) {
		mUngroupedFaceSec.setExcludes(excludes);
	}

    protected void doLoadInfo() {
    	mSecCountDB = 1;
    	mPhotoCountDB = mUngroupedFaceSec.photoCount();
    }
    
    @Override
    public int photoCount() {
    	return mUngroupedFaceSec.photoCount();
    }

    protected List<PhotoSec> doLoadSecs(int offset, int limit) {
    	List<PhotoSec> ret = new ArrayList<PhotoSec>();
    	if(offset == 0){
    		// Photos are reset on each first-page load, so a reload fetches the ungrouped faces
    		// again with the current excludes.
    		mUngroupedFaceSec.resetPhotos();
    		ret.add(mUngroupedFaceSec);
    	}
    	return ret;
    }
}
