/*
 * Request to remove a member uid from an album owned by the given owner id.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PDeleteAlbumMemberReq extends PReqBase{
    public int f0owner_id;
    public int f1member_uid; //应该跟自己的uid相同，判定用户自己是否退出该相册
    public long f2album_id;
}
