/*
 * Request for one page of an album's photos by offset and limit.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetAlbumPhotosReq extends PReqBase{
    public int f0uid;
    public long f1album_id;
    public int f2offset;
    public int f3limit;
}
