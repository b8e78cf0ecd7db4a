/*
 * Carries one detected face between FaceInfo and the P-prefixed form: the constructor flattens a
 * FaceInfo, turning its rectangles into int strings and its grouped flag into the bit mask fhmask,
 * and toFaceInfo reverses this. The mask packs a grouped bit, a face-library version in bits 24 to
 * 30 and a server-deleted flag in the sign bit, which the static helpers set and read.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.face.FaceInfo;
import com.yy.yyalbum.face.Rect;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PFaceInfo implements TypeProvider {
    public static final int MASK_GROUPED = 0x00000001;
    public static final int MASK_LIB_VER = 0x7F000000;
    public static final int MASK_DELETED = 0x80000000; // deleted on the server

    public static int genMask(boolean isGrouped) {
        // Starts with library version 2 in the MASK_LIB_VER bits, so genMask(true) is 0x02000001
        // and libVer of it is 2; the FaceInfo's own mLibVer is not used.
        int mask = 0x02000000;
        if (isGrouped) {
            mask |= MASK_GROUPED;
        }
        return mask;
    }

    public static boolean isGrouped(int mask) {
        return (mask & MASK_GROUPED) != 0;
    }

    public static int libVer(int mask) {
        // The mask removes the sign bit before the shift, so the result is always 0 to 127.
        return (mask & MASK_LIB_VER) >> 24;
    }

    public static boolean isCloudDeleted(int mask) {
        return (mask & MASK_DELETED) != 0;
    }

    public PFaceInfo() {

    }

    public PFaceInfo(FaceInfo faceInfo) {
        // Takes the creator from the current network session's user data, so NetModel must be set
        // up before this constructor runs.
        f0creater_uid = YYAlbumApplication.instance().getModel(NetModel.class).sdkUserData().uid;
        f1face_id = faceInfo.mFaceId;
        f2face_md5 = faceInfo.mFaceMd5;
        f3photo_md5 = faceInfo.mPhotoMd5;
        f4timestamp = faceInfo.mTime;
        f5scan_round = faceInfo.mScanRound;
        f6age = faceInfo.mAge;
        f7sex = faceInfo.mSex;
        f8width = faceInfo.mWidth;
        f9heigth = faceInfo.mHeight;
        farotate = faceInfo.mRotate;
        // Both rectangles must be non-null; Rect.fromIntString in toFaceInfo parses these strings
        // back.
        fbrectInPhoto = faceInfo.mRectInPhoto.toIntString();
        fcrectInFace = faceInfo.mRectInFace.toIntString();
        fdconfidence = faceInfo.mConfidence;
        feyaw = faceInfo.mYaw;
        ffpitch = faceInfo.mPitch;
        fgrip = faceInfo.mRip;
        fhmask = genMask(faceInfo.mIsGrouped != 0);
        fiseq_no = faceInfo.mSeqNo;
    }

    public int f0creater_uid;
    public String f1face_id;
    public String f2face_md5;
    public String f3photo_md5;
    public long f4timestamp;
    public int f5scan_round;
    public int f6age;
    public int f7sex;
    public int f8width;
    public int f9heigth;
    public byte farotate;
    public String fbrectInPhoto;
    public String fcrectInFace;
    public long fdconfidence;
    public int feyaw;
    public int ffpitch;
    public int fgrip;
    public int fhmask;
    public long fiseq_no;

    public FaceInfo toFaceInfo() {
        FaceInfo ret = new FaceInfo();
        ret.mFaceId = f1face_id;
        ret.mFaceMd5 = f2face_md5;
        ret.mPhotoMd5 = f3photo_md5;
        ret.mTime = f4timestamp;
        ret.mScanRound = f5scan_round;
        ret.mAge = f6age;
        ret.mSex = f7sex;
        ret.mWidth = f8width;
        ret.mHeight = f9heigth;
        ret.mRotate = farotate;
        ret.mRectInPhoto = Rect.fromIntString(fbrectInPhoto);
        ret.mRectInFace = Rect.fromIntString(fcrectInFace);
        ret.mConfidence = fdconfidence;
        ret.mYaw = feyaw;
        ret.mPitch = ffpitch;
        ret.mRip = fgrip;
        // mIsGrouped becomes 1 or 0, and f0creater_uid is not copied back.
        ret.mIsGrouped = isGrouped(fhmask) ? 1 : 0;
        ret.mLibVer = libVer(fhmask);
        // Deleted faces map to 3, others to 2, unlike PAlbumPhoto's 2 and 1.
        ret.mInCloud = isCloudDeleted(fhmask) ? 3 : 2;
        ret.mSeqNo = fiseq_no;
        return ret;
    }

    @Override
    public Class<?> typeOfListElem(Field field) {
        return null;
    }

    @Override
    public Class<?> typeOfMapKey(Field field) {
        return null;
    }

    @Override
    public Class<?> typeofMapVal(Field field) {
        return null;
    }
}
