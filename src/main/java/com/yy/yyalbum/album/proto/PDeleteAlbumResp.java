/*
 * Reply to album deletion, echoing the user and album id.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PDeleteAlbumResp extends PRespBase{
    public int f0uid;
    public long f1album_id;
}
