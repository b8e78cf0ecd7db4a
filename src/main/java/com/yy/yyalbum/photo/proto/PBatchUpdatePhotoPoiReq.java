/*
 * Request extending PReqBase with f0uid and a map from String keys to PPoiInfo values.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PPoiInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.Map;

public class PBatchUpdatePhotoPoiReq extends PReqBase{
	public int f0uid;
	public Map<String, PPoiInfo> f1poi_map;	
}
