/*
 * Request to delete one album by id on behalf of a user.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PDeleteAlbumReq extends PReqBase{
    public int f0uid;
    public long f1album_id;
}
