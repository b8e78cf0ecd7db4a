/*
 * Reply echoing the operator, owner, album id and reply value.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PReplyMemberInvitationResp extends PRespBase{
    public int f0uid;
    public int f1owner_uid;
    public long f2album_id;
    public int f3reply;
}
