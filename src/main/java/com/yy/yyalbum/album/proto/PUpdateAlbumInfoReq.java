/*
 * Request body carrying a user id, an album id and album attributes.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.cmn.PAlbumAttrs;
import com.yy.yyalbum.proto.cmn.PReqBase;

public class PUpdateAlbumInfoReq extends PReqBase {
	public int f0uid;
	public long f1album_id;
	public PAlbumAttrs f2attrs;
}
