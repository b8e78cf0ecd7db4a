/*
 * Presents photos of babies that belong to no group as a single section in a photo list. The photo
 * count and the photos come from PhotoModel, through the overloads that take an exclude list
 * whenever that list is non-empty. setExcludes swaps the list and invalidates loaded items so the
 * next load applies it. The section title depends on which PhotoListDS the section is shown in.
 */
package com.yy.yyalbum.baby;

import com.yy.yyalbum.R;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PhotoModel;
import com.yy.yyalbum.photolist.DefPhotoItem;
import com.yy.yyalbum.photolist.DefPhotoSec;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoListDS;
import com.yy.yyalbum.photolist.PhotoSecGroup;
import com.yy.yyalbum.vl.VLApplication;

import java.util.ArrayList;
import java.util.List;

public class UngroupedBabySec extends DefPhotoSec {
    private PhotoModel mPhotoModel;
    private List<String> mExcludes;
    
    /**
     * ds must be non-null, because doLoadInfo calls getClass on it.
     */
    public UngroupedBabySec(PhotoSecGroup secGroup, PhotoListDS ds) {
        // fixed section id for the ungrouped baby section
        super(secGroup, -9223372036854775807L);

        mPhotoModel = VLApplication.instance().getModel(PhotoModel.class);

        mShowIcon = false;
        mState = 2;
        mDefState = 2;

        mDS = ds; 
    }
    
    public void setExcludes(List<String> excludes) {
        mExcludes = excludes;
        
        invalidateItems();
    }
    
    private PhotoListDS mDS;
    
    /**
     * A null list and an empty list both use the overload without excludes, so they count the
     * same.
     */
    private void refreshPhotoCountDB() {
        if ((mExcludes == null) || mExcludes.isEmpty()) {
            mPhotoCountDB = mPhotoModel.getUngroupedBabyPhotoCount();
        } else {
            mPhotoCountDB = mPhotoModel.getUngroupedBabyPhotoCount(mExcludes);
        }
    }
    
    @Override
    protected void doLoadInfo() {
        mIcon = null;
        // Compares exact classes, so a subclass of BabyEditDS gets the plain ungrouped title.
        if (mDS.getClass().equals(BabyEditDS.class)) {
            mName = VLApplication.instance().getString(R.string.ungrouped_baby_has_same);
        } else {
            mName = VLApplication.instance().getString(R.string.ungrouped_baby);
        }
        mDate = null;
        mPlace = null;

        mIsTimeSec = false;
        mDateTime = 0;
        mQuickId = -2L;
        mQuickName = VLApplication.instance().getString(R.string.ungrouped_baby_quick);
        
        refreshPhotoCountDB();
    }

    @Override
    protected List<PhotoItem> doLoadPhotos(int offset, int limit) {
        List<PhotoItem> ret = new ArrayList<PhotoItem>();
        
        // Paging happens in memory: every call fetches the full list from PhotoModel and then
        // slices it.
        List<PhotoInfo> photos;
        if ((mExcludes == null) || mExcludes.isEmpty()) {
            photos = mPhotoModel.getUngroupedBabyPhotos();
        } else {
            photos = mPhotoModel.getUngroupedBabyPhotos(mExcludes);
        }
        // Example: with 10 photos, offset 2 and limit 3 return indexes 2, 3 and 4. A limit of zero
        // or below returns everything after the offset.
        int skip = 0;
        for (PhotoInfo item : photos) {
            // Skips the first offset entries, then returns at most limit items after them.
            if (skip++ < offset) {
                continue;
            }
            if (limit > 0 && ret.size() >= limit) {
                break;
            }
            DefPhotoItem photo = createDefPhotoItem(item);
            ret.add(photo);
            photo.setPhoto(item.mPhotoMd5);
        }
        return ret;
    }

}
