/*
 * Holds one grid item tied to a PhotoSec and mirrors its check state into the section group's
 * CheckSaver. setPhoto and setFace store the ids, then choose a starting state from the saver, the
 * section's own state, whether anything in the section is checked and the group mode. setState
 * keeps the saver in step, with state 1 adding the id and any other state removing it, and asks
 * the section whether to report a data change; setStateN changes only the field. The remaining
 * members are plain display flags and counters.
 */
package com.yy.yyalbum.photolist;

import com.yy.yyalbum.cache.ImageCat;

public class DefPhotoItem implements PhotoItem {
    
    protected int mInCloud;
    /**
     * Read by setPhoto in mode 1, where a non-zero value picks state 0 instead of 2, so it must be
     * set before setPhoto.
     */
    protected int mInLocal;
    private PhotoSec mSec;
    private boolean mIsFace;
    private String mFaceId;
    private String mFaceMd5;
    private String mPhotoMd5;    
    private int mState;
    /**
     * Stays NORMAL until setImageCat is called.
     */
    private ImageCat mImageCat = ImageCat.NORMAL;
    private boolean mShowMask;
    private int mMoreCount;
    private boolean mShowNoti;
    /**
     * Long-click selection starts enabled; setLongClickSelEnabled(false) turns it off for this
     * item.
     */
    private boolean mLongClickSelEnabled = true;
    
    public DefPhotoItem(PhotoSec sec) {
        mSec = sec;
    }
    
    public void setLongClickSelEnabled(boolean b) {
        mLongClickSelEnabled = b;
    }
    
    @Override
    public PhotoSec sec() {
        return mSec;
    }
    
    /**
     * Returns at once if the state is unchanged, so repeated calls neither touch the saver nor
     * notify; the saver is keyed by section id and photoId(), so the id fields must be set first.
     */
    @Override
    public void setState(int state) {
        if(mState != state) {
            mState = state;
            
            // state 1 means checked
            if(mState == 1) {
                // The saver is updated before the section is asked through checkStateChange.
                sec().secGroup().checkSaver().add(sec().secId(), photoId());
            } else {
                sec().secGroup().checkSaver().remove(sec().secId(), photoId());
            }
            
            // reportDataChange runs only when checkStateChange returns true.
            if(sec().checkStateChange(this)) {
            	sec().secGroup().reportDataChange();
            }
        }
    }
    
    /**
     * Sets the field without updating the saver or notifying anyone, so afterwards the saver can
     * disagree with state(); for example after setStateN(1), isCheck may still return false for
     * this id.
     */
    @Override
    public void setStateN(int state) {
        if(mState != state) {
            mState = state;
        }
    }
  
    @Override
    public int state() {
        return mState;
    }
    
    public void setPhoto(String photoMd5) {
        // Ids are stored before the state lookup because photoId() reads mIsFace and mPhotoMd5.
        mIsFace = false;
        mPhotoMd5 = photoMd5;
        
        // With no section only the ids change and the state is left as it was.
        if(sec() != null) {
            // Precedence: a saved check, then a checked section, then the cases where something in
            // the section is checked, then the section default.
            if(sec().secGroup().checkSaver().isCheck(sec().secId(), photoId())) {
                setState(1);
            } else if(sec().state() == 1) {
                setState(1);
            } else if(sec().secGroup().checkSaver().anyCheck(sec().secId())) {
                // Example in mode 1 with another item in the section checked: inLocal 1 gives
                // state 0 and inLocal 0 gives state 2; mode 0 always gives 2.
                if(sec().secGroup().mode() == 0) {
                    setState(2);
                }else if(sec().secGroup().mode() == 1) {
                    int inLoacl = inLocal();
                    if(inLoacl != 0) {
                        setState(0);
                    } else {
                        setState(2);
                    }
                } else {
                    setState(sec().defState());
                }
            } else {
                setState(sec().defState());
            }
        }
    }
    
    public void setFace(String faceId, String faceMd5, String photoMd5) {
        mIsFace = true;
        mFaceId = faceId;
        mFaceMd5 = faceMd5;
        mPhotoMd5 = photoMd5;
        
        // Unlike setPhoto this calls sec() without a null test, so the item needs a section; it
        // also ignores mode and gives state 2 whenever anything in the section is checked.
        if(sec().secGroup().checkSaver().isCheck(sec().secId(), photoId())) {
            setState(1);
        } else if(sec().state() == 1) {
            setState(1);
        } else if(sec().secGroup().checkSaver().anyCheck(sec().secId())) {
            setState(2);
        } else {
            setState(sec().defState());
        }
        
    }
    
    @Override
    public String photoId() {
        // The saver key: a face item uses its face id, any other item its photo md5.
        return mIsFace ? mFaceId : mPhotoMd5;
    }
    
    @Override
    public boolean isFace() {
        return mIsFace;
    }
    
    @Override
    public String photoMd5() {
        return mPhotoMd5;
    }
    
    @Override
    public String faceId() {
        return mFaceId;
    }
    
    @Override
    public String faceMd5() {
        return mFaceMd5;
    }
    
    public void setImageCat(ImageCat cat) {
        mImageCat = cat;
    }
    
    @Override
    public ImageCat imageCat() {
        return mImageCat;
    }
    
    @Override
    public void setShowMask(boolean b) {
        mShowMask = b;
    }
    
    @Override
    public boolean showMask() {
        return mShowMask;
    }
    
    @Override
    public void setMoreCount(int count) {
        mMoreCount = count;
    }
    
    @Override
    public int moreCount() {
        return mMoreCount;
    }
    
    @Override
    public void setShowNoti(boolean b) {
        mShowNoti = b;
    }
    
    @Override
    public boolean showNoti() {
        return mShowNoti;
    }
    
    @Override
    public boolean isLongClickSelEnabed() {
        return mLongClickSelEnabled;
    }
    
    /**
     * setPhoto's mode 1 branch treats zero as not local.
     */
    @Override
    public int inLocal() {
        return  mInLocal;
    }
    
    @Override
    public void setInLocal(int inLocal) {
        mInLocal = inLocal;
    }
    
    @Override
    public int inCloud() {
        return mInCloud;
    }
    
    @Override
    public void setInCloud(int inCloud) {
        mInCloud = inCloud;
    }

}
