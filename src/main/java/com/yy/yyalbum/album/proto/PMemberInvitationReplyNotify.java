/*
 * Message fields for a notice that an invitee replied to an album invitation: the inviter, the
 * invitee uid and name, the album id and name, the reply value and a timestamp.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PMemberInvitationReplyNotify extends PReqBase implements TypeProvider{
    public int f0owner_uid; //inviter uid
    public int f1member_uid; //invitee uid
    public String f2member_name; //invitee name
    public long f3album_id;
    public String f4album_name;
    public int f5reply;
    public long f6timestamp;

    /**
     * Every lookup returns null because no field is a list or map.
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
