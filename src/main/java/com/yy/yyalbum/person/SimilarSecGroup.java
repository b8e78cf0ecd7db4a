/*
 * Wraps the single SimilarSec in an always-expanded group without a cover, keyed Long.MIN_VALUE+2.
 * setSimilarSec must be called before doLoadInfo, photoCount or doLoadSecs, since each of them
 * dereferences mSec.
 */
package com.yy.yyalbum.person;

import com.yy.yyalbum.photolist.DefPhotoSecGroup;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSec;

import java.util.ArrayList;
import java.util.List;

public class SimilarSecGroup extends DefPhotoSecGroup {

	public SimilarSecGroup(PhotoListDS ds) {
		super(Long.MIN_VALUE+2, ds);
		mIsExpand = true;
		mIsEnableCover = false;
	}

	private SimilarSec mSec;
	public void setSimilarSec(SimilarSec sec) {
		mSec = sec;
	}

    protected void doLoadInfo() {
    	mSecCountDB = 1;
    	mPhotoCountDB = mSec.photoCount();
    }
    
    @Override
    public int photoCount() {
    	return mSec.photoCount();
    }

    protected List<PhotoSec> doLoadSecs(int offset, int limit) {
    	List<PhotoSec> ret = new ArrayList<PhotoSec>();
    	// The lone section is returned only for offset 0, so paging past it yields nothing.
    	if(offset == 0){
    		ret.add(mSec);
    	}
    	return ret;
    }
}
