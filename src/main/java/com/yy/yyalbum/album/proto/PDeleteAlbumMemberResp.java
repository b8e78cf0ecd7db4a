/*
 * Reply to member removal, echoing the owner, member uid and album id.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PDeleteAlbumMemberResp extends PRespBase{
    public int f0owner_id;
    public int f1member_uid;
    public long f2album_id;
}
