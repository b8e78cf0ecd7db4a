/*
 * Cloud list page of the picker, backed by its own single-group data source. Tapping a photo hands
 * the host activity and the photo's md5 to SelectPictureUtil.
 */
package com.yy.yyalbum.syssel;

import android.view.View;

import com.yy.yyalbum.cloud.CloudFragment;
import com.yy.yyalbum.photolist.PhotoItem;
import com.yy.yyalbum.photolist.PhotoItemView;
import com.yy.yyalbum.util.SelectPictureUtil;

public class SysSelCloudFragment extends CloudFragment {
    private SysSelCloudDS mDS;

    @Override
    public SysSelCloudDS ds() {
        // The data source is created on first use and then reused, so every call sees the same
        // source.
        if (mDS == null) {
            mDS = new SysSelCloudDS();
        }
        return mDS;
    }
    
    @Override
    public void onPhotoItemClicked(PhotoItemView photoView, View view, PhotoItem photo) {        
        SelectPictureUtil.SelectPictureToApp(getActivity(), photo.photoMd5());
    }

}
