/*
 * Response extending PRespBase with f0uid, a String f1photo_md5 and a PPhotoInfo.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

public class PGetPhotoInfoResp extends PRespBase
{
	public int f0uid;
	public String f1photo_md5;
	public PPhotoInfo f2photo_info;
}
