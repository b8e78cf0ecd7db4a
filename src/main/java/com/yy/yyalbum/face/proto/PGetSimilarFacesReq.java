/*
 * Request payload holding f0uid, a list of face strings, f2page_index and f3page_size.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.List;

public class PGetSimilarFacesReq extends PReqBase {

	public int f0uid;

	public List<String> f1face_list;
	
	public int f2page_index;
	
	public int f3page_size;
}
