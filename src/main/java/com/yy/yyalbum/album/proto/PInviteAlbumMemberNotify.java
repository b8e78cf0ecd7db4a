/*
 * Message fields for a notice that a user was invited to an album: the inviter uid and name, the
 * invitee uid, the album id and name, and a timestamp.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PInviteAlbumMemberNotify extends PReqBase implements TypeProvider {
    public int f0owner_uid; //inviter uid
    public String f1owner_name; //inviter name
    public int f2member_uid; //invitee uid
    public long f3album_id;
    public String f4album_name;
    public long f5timestamp;

    /**
     * No list or map fields exist here, so all three lookups return null.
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
