/*
 * Cloud section used by the picker. It starts with both state fields at 0, turns off long-click
 * selection on its items, and resets its state to 0 on every state-change check.
 */
package com.yy.yyalbum.syssel;

import com.yy.yyalbum.cloud.CloudSec;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.DefPhotoItem;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoSecGroup;

public class SysSelCloudSec extends CloudSec {
    
    public SysSelCloudSec(PhotoSecGroup secGroup, TimePhotoGroup timePhotoGroup) {
        super (secGroup, timePhotoGroup);
    
        this.mState = 0;
        this.mDefState = 0;
    }
    
    @Override
    protected DefPhotoItem createDefPhotoItem(PhotoInfo photo) {
        DefPhotoItem item = super.createDefPhotoItem(photo);
        item.setLongClickSelEnabled(false);
        return item;
    }
    
    @Override
    public boolean checkStateChange(PhotoItem changingPhotoItem) {
        // Any state other than 0 is put back to 0, and the change is always accepted.
        if(this.mState != 0)
        {
            this.mState = 0;
        }
        return true;
    }

}
