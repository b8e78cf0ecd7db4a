/*
 * Record for one detected face: its face id, crop md5 and photo md5, detection time and round,
 * age, sex, pose, rectangles, cloud state and a sequence number. equalsNSeq compares every field
 * except mSeqNo, so two records that differ only in sequence count as equal.
 */
package com.yy.yyalbum.face;

import android.text.TextUtils;

public class FaceInfo {

    /**
     * Values for mInCloud; FaceUploadTask sets INCLOUD_UPLOADED after a successful upload.
     */
    public static final int INCLOUD_NONE = 0;
    public static final int INCLOUD_UPLOADED = 1;
    public static final int INCLOUD_ADDED = 2;
    public static final int INCLOUD_DELETED = 3;

    public String mFaceId;
    public String mFaceMd5;
    public String mPhotoMd5;
    public long mTime;
    public int mScanRound;
    public int mAge;
    public int mSex;
    public long mConfidence;
    public int mYaw;
    public int mPitch;
    public int mRip;
    public int mWidth;
    public int mHeight;
    public Rect mRectInPhoto;
    public Rect mRectInFace;
    public byte mRotate;
    public int mIsGrouped;
    public int mInCloud;
    public int mLibVer;
    public long mSeqNo;

    /**
     * Returns false for a null rhs and true for the same instance. Strings are compared with
     * TextUtils.equals, so two nulls match. Each rect matches when both fields hold the same
     * reference, including both null, or when equals says so.
     */
    public boolean equalsNSeq(FaceInfo rhs) {
        if (rhs == null) {
            return false;
        }

        if (this == rhs) {
            return true;
        }
        
        if (!(TextUtils.equals(mFaceId, rhs.mFaceId)
                && TextUtils.equals(mFaceMd5, rhs.mFaceMd5)
                && TextUtils.equals(mPhotoMd5, rhs.mPhotoMd5)
                && mTime == rhs.mTime
                && mScanRound == rhs.mScanRound
                && mAge == rhs.mAge
                && mSex == rhs.mSex
                && mConfidence == rhs.mConfidence
                && mYaw == rhs.mYaw
                && mPitch == rhs.mPitch
                && mRip == rhs.mRip
                && mWidth == rhs.mWidth
                && mHeight == rhs.mHeight
                && ((mRectInPhoto == rhs.mRectInPhoto)
                        || (mRectInPhoto != null && mRectInPhoto.equals(rhs.mRectInPhoto)))
                && ((mRectInFace == rhs.mRectInFace)
                        || (mRectInFace != null && mRectInFace.equals(rhs.mRectInFace)))
                && mRotate == rhs.mRotate
                && mIsGrouped == rhs.mIsGrouped
                && mInCloud == rhs.mInCloud
                && mLibVer == rhs.mLibVer
                )) {
            
            return false;
        }
        
        return true;
    }

}
