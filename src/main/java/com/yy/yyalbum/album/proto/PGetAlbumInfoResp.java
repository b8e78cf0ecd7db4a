/*
 * Reply holding the info of one album, along with the user and album id it was asked for.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PAlbumInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

public class PGetAlbumInfoResp extends PRespBase{
    public int f0uid;
    public long f1album_id;
    public PAlbumInfo f2album_info;
}
