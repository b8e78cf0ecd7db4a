/*
 * Reply to album creation, carrying the user id and the resulting album info.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PAlbumInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

public class PCreateAlbumResp extends PRespBase{
    public int f0uid;
    public PAlbumInfo f1album;
}
