/*
 * Plain record for one photo or video, with type and cloud-state constants and a comparator for
 * time ordering. In the deletion code, a non-zero mInLocal means a local copy exists, and only
 * INCLOUD_ADDED counts as being in the cloud.
 */
package com.yy.yyalbum.photo;

import java.util.Comparator;

public class PhotoInfo
{
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    
    public static final int INCLOUD_NONE = 0;
    public static final int INCLOUD_UPLOADED = 1;
    public static final int INCLOUD_ADDED = 2;
    public static final int INCLOUD_DELETED = 3;
    
    public long mSeqNo;     //序号
    public String mPhotoMd5; //md5
    public int mType;       //类型：0-图片，1-视频
    public int mSize;       //大小
    public int mWidth;      //宽度
    public int mHeight;     //高度
    public int mRotate;     //旋转角度
    public long mGTime;     //生成时间
    public long mOTime;     //原始时间
    public int mLongitude;  //GPS经度
    public int mLatitiude;  // GPS纬度
    public int mAltitude;   //海拔高度
    public int mFaceDetectRound;    //人脸检测轮次
    public int mFaceLibVer;  //人脸库版本
    public int mIsMisc;     //是否为杂图
    public String mCamera;  //相机信息
    public int mInLocal;    //是否在本地
    public int mInCloud;    //是否在云端
    public int mIsPrivacy;  //是否在隐私空间
    public int mFaceDetectRoundLocal;   //人脸检测（本地）轮次
    public PoiInfo mPoi;
    
    /**
     * Orders photos newest first by mGTime. For example, mGTime 200 against 100 returns -1,
     * placing the 200 photo ahead; equal times return 0.
     */
    public static class TimeComparator implements Comparator<PhotoInfo> {
        @Override
        public int compare(PhotoInfo t1, PhotoInfo t2) {
            return (t1.mGTime > t2.mGTime ? -1 : (t1.mGTime < t2.mGTime ? 1 : 0));
        }
    }
    
}
