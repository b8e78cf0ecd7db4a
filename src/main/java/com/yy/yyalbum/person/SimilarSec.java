/*
 * One fixed section of recommended faces that are kept in memory rather than queried. Callers feed
 * it with addSimilar and empty it with clearSimilar, and either call invalidates the loaded items.
 * Its info counts the in-memory list, and the whole list comes back as the first page.
 */
package com.yy.yyalbum.person;

import com.yy.yyalbum.R;
import com.yy.yyalbum.photolist.DefPhotoSec;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.List;

public class SimilarSec extends DefPhotoSec{

	public SimilarSec(PhotoSecGroup secGroup) {
		// Long.MIN_VALUE is this section's key, with state and default state 2 and no icon.
		super(secGroup, Long.MIN_VALUE);
		mShowIcon = false;
		mState = 2;
        mDefState = 2;
	}

	private List<PhotoItem> mSimilarFaces = new ArrayList<PhotoItem>();
	private ArrayList<String>  mSililarFaceIds = new ArrayList<String>();

	public void clearSimilar() {
		mSimilarFaces.clear();
		mSililarFaceIds.clear();
		invalidateItems();
	}

	public void addSimilar(List<PhotoItem> similarFaces) {
		for(PhotoItem item : similarFaces){
			// Non-face items are skipped and face ids are deduplicated. Adding face A, a plain
			// photo and face A again stores A once.
			if(item.isFace() && !mSililarFaceIds.contains(item.faceId())){
				mSililarFaceIds.add(item.faceId());
				mSimilarFaces.add(item);
			}
		}
		invalidateItems();
	}
	
    protected void doLoadInfo() {
    	mIcon = null;

		mName = VLApplication.instance().getString(R.string.recommend_faces);

		mDate = null;
		mPlace = null;
		mIsTimeSec = false;
		mDateTime = 0;
		mQuickId = -3;
		mQuickName = VLApplication.instance().getString(R.string.recommend_faces_quick);
		mPhotoCountDB = mSimilarFaces.size();
    }

    protected List<PhotoItem> doLoadPhotos(int offset, int limit) {
    	// Any non-zero offset gets an empty page, and offset 0 gets the whole internal list
    	// whatever the limit.
    	if(offset != 0){
    		return new ArrayList<PhotoItem>();
    	}
    	return mSimilarFaces;
    }
}
