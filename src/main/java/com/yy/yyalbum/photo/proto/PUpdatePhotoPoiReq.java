/*
 * Request extending PReqBase with f0uid, f1photo_md5 and a PPoiInfo in f2poi_info.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PPoiInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;

public class PUpdatePhotoPoiReq extends PReqBase{
	public int f0uid;
	public String f1photo_md5;
	public PPoiInfo f2poi_info;
}
