/*
 * Request extending PReqBase with f0uid and a String-to-String map in f1poi_map.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.Map;

public class PBatchUpdatePhotoPoiGroupReq extends PReqBase{
	public int f0uid;
	public Map<String, String> f1poi_map;	
}
