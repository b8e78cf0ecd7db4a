/*
 * Request extending PReqBase carrying f0uid and a single String f1photo_md5.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PDeletePhotoReq extends PReqBase{
	public int f0uid;
	public String f1photo_md5;	
}
