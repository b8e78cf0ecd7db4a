/*
 * Request extending PReqBase with f0uid and a list of String f1photo_md5s.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.List;

public class PGetPhotoInfoListReq extends PReqBase{	
	public int f0uid;
	public List<String> f1photo_md5s;
}
