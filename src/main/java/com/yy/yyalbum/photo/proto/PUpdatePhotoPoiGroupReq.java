/*
 * Request extending PReqBase with f0uid, f1photo_md5 and a String f2poi_group.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PUpdatePhotoPoiGroupReq extends PReqBase{	
	public int f0uid;
	public String f1photo_md5;
	public String f2poi_group;	
}
