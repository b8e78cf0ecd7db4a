/*
 * Message fields for a notice that photos were added to an album: who did it, the album id and
 * name, the photo count and a timestamp.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PAddPhotoToAlbumNotify extends PReqBase implements TypeProvider {
    public int f0uid; // 操作者
    public long f1album_id;
    public String f2album_name;
    public int f3photo_count;
    public long f4timestamp;

    /**
     * None of the fields is a list or map, so all three type lookups return null.
     */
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
