/*
 * Holds a photo's entry in an album and converts it to AlbumPhoto, reading the server-deleted flag
 * out of the f4mask bit field.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.album.AlbumPhoto;
import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PAlbumPhoto implements TypeProvider {
    /**
     * This is the int's sign bit, so any negative mask counts as deleted.
     */
    public static final int MASK_DELETED = 0x80000000; // deleted on the server
    public static boolean isCloudDeleted(int mask) {
        return (mask & MASK_DELETED) != 0;
    }

    public String f0photo_md5;
    public String f1extra;
    public int f2from_uid;
    public long f3group_time;
    public int f4mask;
    public long f5seq_no;

    public AlbumPhoto toAlbumPhoto() {
        AlbumPhoto ret = new AlbumPhoto();
        ret.photoMd5 = f0photo_md5;
        ret.extra = f1extra;
        ret.fromUid = f2from_uid;
        ret.groupTime = f3group_time;
        // Deleted maps to 2, otherwise 1: a mask of 0x80000000 gives 2, and a mask of 0 gives 1.
        ret.inCloud = isCloudDeleted(f4mask) ? 2 : 1;
        ret.seqNo = f5seq_no;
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
