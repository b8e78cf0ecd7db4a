/*
 * Message fields for a notice that a member was removed from an album: the owner and owner name,
 * the member uid, the album id and name, and a timestamp.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PDeleteAlbumMemberNotify extends PReqBase implements TypeProvider {
    public int f0owner_id;
    public String f1owner_name; //相册原主人的名字
    public int f2member_uid;
    public long f3album_id;
    public String f4album_name;
    public long f5timestamp;

    /**
     * No field is a list or map, so each lookup returns null.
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
