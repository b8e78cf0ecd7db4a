/*
 * Request extending PReqBase with f0uid and one String f1photo_md5.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetPhotoInfoReq extends PReqBase{	
	public int f0uid;
	public String f1photo_md5;
}
