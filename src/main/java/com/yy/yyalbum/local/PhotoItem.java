/*
 * Wraps a PhotoInfo with a check flag for selection and works out the photo's upload state and
 * progress for display. Upload state checks the photo's cloud flag first, then a local success
 * flag, and otherwise asks UploadModel for the task entry under the photo's MD5. getUploadState
 * can also clear the success flag once the photo is in the cloud. Progress is read from
 * UploadModel as a whole percentage of the file size.
 */
package com.yy.yyalbum.local;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.file.TaskStatus;
import com.yy.yyalbum.file.upload.UploadModel;
import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.vl.VLApplication;

public class PhotoItem {
    /**
     * Values returned by getUploadState.
     */
    public static final int PHOTO_UPLOAD_STATE_UNKNOWN = 0;
    public static final int PHOTO_UPLOAD_STATE_CANCELED = 1;
    public static final int PHOTO_UPLOAD_STATE_IN_QUEUE = 2;
    public static final int PHOTO_UPLOAD_STATE_UPLOADING = 3;
    public static final int PHOTO_UPLOAD_STATE_IN_CLOUD = 4;

    /**
     * Public and written from outside; read here only through showStateIcon.
     */
    public boolean mShowStateIcon = false;
    PhotoInfo mPhotoInfo;
    boolean mIsChecked;
    /**
     * Marks an upload finished in this session; getUploadState shows it as uploading until
     * mInCloud reports 2, then clears it.
     */
    boolean mSuccess;

    public PhotoItem(PhotoInfo photoInfo) {
        this.mPhotoInfo = photoInfo;
        this.mIsChecked = false;
    }

    public PhotoInfo getPhotoInfo() {
        return mPhotoInfo;
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        mSuccess = isSuccess;
    }

    public boolean showStateIcon() {
        return mShowStateIcon;
    }

    /**
     * Checks run in order: the cloud flag first, then mSuccess, then the upload task. The model's
     * entry is used without a null check, so an entry must exist for the photo's MD5.
     */
    public int getUploadState() {
        int state = PHOTO_UPLOAD_STATE_UNKNOWN;
        if (mPhotoInfo.mInCloud == 2) {
            state = PHOTO_UPLOAD_STATE_IN_CLOUD;
            this.mSuccess = false;
        } else if (this.mSuccess) {
            state = PHOTO_UPLOAD_STATE_UPLOADING;// 本次上传完成，显示为上传中
        } else {
            UploadModel model = VLApplication.instance().getModel(UploadModel.class);
            UploadModel.UploadInfo uinfo = model.getUploadInfo(mPhotoInfo.mPhotoMd5);
            TaskStatus status = uinfo.status;
            // A cancel request wins over the task status, so a task still running but asked to
            // cancel shows as canceled.
            if (uinfo.requestCancel) {
                state = PHOTO_UPLOAD_STATE_CANCELED;// 手动取消了上传
            } else if (TaskStatus.TASK_RUNNING.equals(status) || TaskStatus.TASK_SUCESS.equals(status)) {
                state = PHOTO_UPLOAD_STATE_UPLOADING;// 上传中
            } else if (TaskStatus.TASK_UNKNOWN.equals(status) || TaskStatus.TASK_PAUSE.equals(status)) {
                state = PHOTO_UPLOAD_STATE_CANCELED;// 上传取消
            } else {
                state = PHOTO_UPLOAD_STATE_IN_QUEUE;// 待上传
            }
        }
        return state;
    }

    public int getProgress() {
        int progress = 0;
        if (mPhotoInfo.mSize == 0) return 0;// 出错场景，PhotoItem的mPhotoInfo的size不可能为0
        UploadModel model = YYAlbumApplication.instance().getModel(UploadModel.class);
        // Integer percent: 512 bytes uploaded of 2048 gives 51200 / 2048 = 25.
        progress = model.getUploadInfo(mPhotoInfo.mPhotoMd5).uploadedSize * 100 / mPhotoInfo.mSize;
        return progress;
    }

}
