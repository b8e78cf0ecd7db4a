/*
 * One fixed section, keyed Long.MIN_VALUE+1, listing ungrouped faces from FaceModel. setExcludes
 * can narrow the list and invalidates the loaded items. Both the count and the load use the
 * exclude-taking queries only when the list is non-null and non-empty.
 */
package com.yy.yyalbum.person;

import com.yy.yyalbum.R;
import com.yy.yyalbum.face.FaceInfo;
import com.yy.yyalbum.face.FaceModel;
import com.yy.yyalbum.photolist.DefPhotoItem;
import com.yy.yyalbum.photolist.DefPhotoSec;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.List;

public class UngroupedFaceSec extends DefPhotoSec {
	public UngroupedFaceSec(PhotoSecGroup secGroup, PhotoListDS ds) {
		super(secGroup, Long.MIN_VALUE+1);
		mShowIcon = false;
		mState = 2;
        mDefState = 2;
        mDS = ds;
	}

	private PhotoListDS mDS;
	private FaceModel mFaceModel = VLApplication.instance().getModel(FaceModel.class);
	private List<String> mExcludes;

	public void setExcludes(List<String> excludes) {
		mExcludes = excludes;
		invalidateItems();
	}
	
	private void refreshPhotoCountDB() {
		if (mExcludes != null && !mExcludes.isEmpty()) {
			mPhotoCountDB = mFaceModel.getUngroupedFaceCountDB(mExcludes);
		}
		else {
			mPhotoCountDB = mFaceModel.getUngroupedFaceCountDB();
		}
	}

    protected void doLoadInfo() {
    	mIcon = null;
		// The check compares exact classes, so a subclass of PersonEditDS gets the plain ungrouped
		// name.
		if(mDS.getClass().equals(PersonEditDS.class)) {
			 mName = VLApplication.instance().getString(R.string.ungrouped_faces_has_same);
		}
		else {
			mName = VLApplication.instance().getString(R.string.ungrouped_faces);
		}

		mDate = null;
		mPlace = null;
		mIsTimeSec = false;
		mDateTime = 0;
		mQuickId = -2;
		mQuickName = VLApplication.instance().getString(R.string.ungrouped_faces_quick);
        // The count comes from a database query that honours the current excludes.
        refreshPhotoCountDB();
    }

    /**
     * All matching faces are loaded, the first offset are skipped and at most limit of the rest
     * returned.
     */
    protected List<PhotoItem> doLoadPhotos(int offset, int limit) {
    	List<PhotoItem> ret = new ArrayList<PhotoItem>();
    	List<FaceInfo> items;

		if (mExcludes != null && !mExcludes.isEmpty()) {
			items = mFaceModel.loadUngroupedFacesDB(mExcludes);
		}
		else {
			items = mFaceModel.loadUngroupedFacesDB();
		}

		int index = 0;
    	for(FaceInfo item : items){
    		// Every face is counted, even skipped ones. With 10 faces, offset 2 and limit 3, faces
    		// at indices 2 to 4 are returned, and a limit of 0 or less returns all from offset on.
    		if(index++ < offset){
    			continue;
    		}
    		if(limit > 0 && ret.size() >= limit){
    			break;
    		}
    		DefPhotoItem i = new DefPhotoItem(this);
    		ret.add(i);
    		i.setFace(item.mFaceId, item.mFaceMd5, item.mPhotoMd5);
    	}
    	return ret;
    }
}
