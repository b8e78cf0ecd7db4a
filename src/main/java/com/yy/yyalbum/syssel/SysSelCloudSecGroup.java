/*
 * Section group of the picker's cloud list whose factory builds SysSelCloudSec sections, so each
 * time group gets the picker's section behaviour.
 */
package com.yy.yyalbum.syssel;

import com.yy.yyalbum.cloud.CloudSec;
import com.yy.yyalbum.cloud.CloudSecGroup;
import com.yy.yyalbum.photo.TimePhotoGroup;
import com.yy.yyalbum.photolist.PhotoListDS;

public class SysSelCloudSecGroup extends CloudSecGroup {

    public SysSelCloudSecGroup(PhotoListDS ds) {
        super(ds);
    }
    @Override
    protected CloudSec createCloudSec(TimePhotoGroup timePhotoGroup) {
        return new SysSelCloudSec(this, timePhotoGroup);
    }
}
