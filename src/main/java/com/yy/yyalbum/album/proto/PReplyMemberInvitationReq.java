/*
 * Request that sends a reply value for an album invitation, naming the album and its owner.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PReplyMemberInvitationReq extends PReqBase{
    public int f0uid; // 操作者，既可以是owner_uid, 也可以是member_uid
    public int f1owner_uid;
    public long f2album_id;
    public int f3reply;
}
