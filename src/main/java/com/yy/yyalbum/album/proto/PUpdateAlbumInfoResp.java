/*
 * Response body carrying a user id, an album id and album attributes back.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PAlbumAttrs;
import com.yy.yyalbum.proto.cmn.PRespBase;

public class PUpdateAlbumInfoResp extends PRespBase {
	public int f0uid;
	public long f1album_id;
	public PAlbumAttrs f2attrs;
}
