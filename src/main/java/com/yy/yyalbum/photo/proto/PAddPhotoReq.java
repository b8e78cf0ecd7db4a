/*
 * Request payload extending PReqBase with an int f0uid and a PPhotoInfo.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PPhotoInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;

public class PAddPhotoReq extends PReqBase{
	public int f0uid;
	public PPhotoInfo f1photo_info;	
}
