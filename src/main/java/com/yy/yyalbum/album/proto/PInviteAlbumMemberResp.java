/*
 * Reply to an invitation request, echoing its three ids.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PInviteAlbumMemberResp extends PRespBase{
    public int f0owner_id; //邀请成员的用户ID
    public int f1member_uid; //被邀请成员的UID
    public long f2album_id;
}
