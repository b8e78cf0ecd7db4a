/*
 * Wraps a single CheckedSec as a one-section group. setCheckedSec must be called before info
 * loading or photoCount, since both read the section directly.
 */
package com.yy.yyalbum.albumui;

import com.yy.yyalbum.photolist.DefPhotoSecGroup;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSec;

import java.util.ArrayList;
import java.util.List;

public class CheckedSecGroup extends DefPhotoSecGroup {

	private CheckedSec mSec;
	
	public CheckedSecGroup(PhotoListDS ds) {
		super(Long.MIN_VALUE+4, ds);
		mIsEnableCover = false;
	}

	public void setCheckedSec(CheckedSec sec) {
		mSec = sec;
	}

	@Override
	protected void doLoadInfo() {
		mSecCountDB = 1;
		mPhotoCountDB = mSec.photoCount();
	}
	
	@Override
	public int photoCount() {
		return mSec.photoCount();
	}

	@Override
	protected List<PhotoSec> doLoadSecs(int offset, int limit) {
		List<PhotoSec> ret = new ArrayList<PhotoSec>();
		// Only the first page returns the section; any later offset yields an empty list.
		if (offset == 0) {
			ret.add(mSec);
		}
		return ret;
	}

}
