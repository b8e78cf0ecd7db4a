/*
 * Request extending PReqBase with f0uid and a map of String keys to Integer values.
 */
package com.yy.yyalbum.photo.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.Map;

public class PBatchUpdatePhotoMaskReq extends PReqBase{
	public int f0uid;
	public Map<String, Integer> f1mask_map;	
}
