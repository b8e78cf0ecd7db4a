/*
 * Message fields for a notice that a member joined an album: the inviter, the member uid and name,
 * the album id and name, and a timestamp.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PNewMemberNotify extends PReqBase implements TypeProvider {
    public int f0owner_uid; //inviter uid
    public int f1member_uid; //member uid
    public String f2member_name;
    public long f3album_id;
    public String f4album_name;
    public long f5timestamp;

    /**
     * No field is a list or map, so all three type lookups return null.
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
