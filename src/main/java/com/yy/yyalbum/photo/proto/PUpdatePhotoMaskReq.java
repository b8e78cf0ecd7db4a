/*
 * Request extending PReqBase with f0uid, a String f1photo_md5 and an int f2mask.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PUpdatePhotoMaskReq extends PReqBase{
	public int f0uid;
	public String f1photo_md5;
	public int f2mask;
}
