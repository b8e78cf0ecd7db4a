/*
 * Request by an album owner to invite a member uid into an album.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PInviteAlbumMemberReq extends PReqBase{
    public int f0owner_id;
    public int f1member_uid;
    public long f2album_id;
}
