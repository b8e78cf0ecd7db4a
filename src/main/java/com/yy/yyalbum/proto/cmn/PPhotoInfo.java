/*
 * Carries one photo's metadata between PhotoInfo and the P-prefixed form. The constructor copies
 * sizes, times, camera and location, wraps the place in a PPoiInfo, and packs privacy, misc,
 * face-detect round and face-library version into the fdmask bits. toPhotoInfo unpacks these with
 * the static readers and rebuilds the PoiInfo, while the poi group travels separately in
 * fepoi_group.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.photo.PhotoInfo;
import com.yy.yyalbum.photo.PoiInfo;
import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PPhotoInfo implements TypeProvider {
    public static final int MASK_PRIVACY       = 0x00000001;
    /**
     * Bits 4 to 7 hold the detect round and bits 8 to 11 the library version, so each can keep
     * only 0 to 15.
     */
    public static final int MASK_FACEDETECTED  = 0x000000F0;
    public static final int MASK_FACE_LIBVER   = 0x00000F00;
    public static final int MASK_MISC          = 0x00000004;
    public static final int MASK_DELETED       = 0x80000000;

    public static int genMask(boolean isPrivacy, int faceDetectRound, int faceLibVer, boolean isMisc) {
        int mask = 0;

        // privacy info
        if (isPrivacy) {
            mask |= MASK_PRIVACY;
        }

        // face detect round
        mask |= ((faceDetectRound << 4) & MASK_FACEDETECTED);

        // face lib ver
        mask |= ((faceLibVer << 8) & MASK_FACE_LIBVER);

        // misc photo
        if (isMisc) {
            mask |= MASK_MISC;
        }

        // Example: genMask(true, 3, 2, false) gives 0x1 | 0x30 | 0x200 = 0x231, which
        // faceDetectRound reads as 3 and faceLibVer as 2. MASK_DELETED is never set here.
        return mask;
    }

    public static boolean isPrivacy(int mask) {
        return (mask & MASK_PRIVACY) != 0;
    }

    public static int faceDetectRound(int mask) {
        return (mask & MASK_FACEDETECTED) >> 4;
    }

    public static int faceLibVer(int mask) {
        return (mask & MASK_FACE_LIBVER) >> 8;
    }

    public static boolean isCloudDeleted(int mask) {
        return (mask & MASK_DELETED) != 0;
    }

    public static boolean isMisc(int mask) {
        return (mask & MASK_MISC) != 0;
    }

    public String f0photo_md5;
    public int f1photo_type;
    public int f2width;
    public int f3height;
    public int f4size;
    public long f5group_time; // grouped photo time
    public long f6pbtime; // original photo time
    public String f7camera;
    public int f8rotate;
    public int f9latitude;
    public int falongitude;
    public int fbaltitue;

    public PPoiInfo fcpoi;

    public int fdmask;

    public String fepoi_group;

    public long ffseq_no;

    public PPhotoInfo() {

    }

    public PPhotoInfo(PhotoInfo info) {
        this.f0photo_md5 = info.mPhotoMd5;
        this.f1photo_type = info.mType;
        this.f2width = info.mWidth;
        this.f3height = info.mHeight;
        this.f4size = info.mSize;
        this.f5group_time = info.mGTime;
        this.f6pbtime = info.mOTime;
        this.f7camera = info.mCamera;
        this.f8rotate = info.mRotate;
        this.f9latitude = info.mLatitiude;
        this.falongitude = info.mLongitude;
        this.fbaltitue = info.mAltitude;
        // info.mPoi must be non-null; it is read here and again below for the poi group.
        this.fcpoi = new PPoiInfo(info.mPoi);
        // Sends the larger of the server and local detect rounds, so 1 and 3 give 3.
        int round = info.mFaceDetectRound < info.mFaceDetectRoundLocal ? info.mFaceDetectRoundLocal : info.mFaceDetectRound;
        this.fdmask = genMask(info.mIsPrivacy != 0, round, info.mFaceLibVer, info.mIsMisc != 0);
        this.fepoi_group = info.mPoi.mPoiGroup;
        this.ffseq_no = info.mSeqNo;
    }

    public PhotoInfo toPhotoInfo() {
        PhotoInfo ret = new PhotoInfo();
        ret.mPhotoMd5 = f0photo_md5;
        ret.mType = f1photo_type;
        ret.mWidth = f2width;
        ret.mHeight = f3height;
        ret.mSize = f4size;
        ret.mGTime = f5group_time;
        ret.mOTime = f6pbtime;
        ret.mCamera = f7camera;
        ret.mRotate = f8rotate;
        ret.mLatitiude = f9latitude;
        ret.mLongitude = falongitude;
        ret.mAltitude = fbaltitue;

        // Rebuilds the place field by field instead of through fcpoi.toPoiInfo, which copies the
        // same fields; fcpoi must be non-null.
        ret.mPoi = new PoiInfo();
        ret.mPoi.mCountry = fcpoi.f0country;
        ret.mPoi.mProvince = fcpoi.f1province;
        ret.mPoi.mCity = fcpoi.f2city;
        ret.mPoi.mDistrict = fcpoi.f3district;
        ret.mPoi.mStreet = fcpoi.f4street;
        ret.mPoi.mStreetNo = fcpoi.f5street_no;
        ret.mPoi.mScenicSpots = fcpoi.f6scenic_spot;
        ret.mPoi.mPoiNearest = fcpoi.f7poi_nearest;
        ret.mPoi.mFormatedAddr = fcpoi.f8formatted_address;

        ret.mIsPrivacy = isPrivacy(fdmask) ? (byte)1 : 0;
        ret.mFaceDetectRound = faceDetectRound(fdmask);
        // The sent round now lives in mFaceDetectRound, so the local round is reset to 0.
        ret.mFaceDetectRoundLocal = 0;
        ret.mFaceLibVer = faceLibVer(fdmask);
        ret.mIsMisc = isMisc(fdmask) ? (byte)1 : 0;
        // Deleted maps to 3, otherwise 2, the same as in PFaceInfo.
        ret.mInCloud = isCloudDeleted(fdmask) ? 3 : 2;
        ret.mPoi.mPoiGroup = fepoi_group;
        ret.mSeqNo = ffseq_no;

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
