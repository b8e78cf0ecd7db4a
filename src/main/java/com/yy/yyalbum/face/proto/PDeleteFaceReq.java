/*
 * Request payload with f0uid and a list of face id strings.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.List;

public class PDeleteFaceReq extends PReqBase{

	public int f0uid;
	
	public List<String> f1face_id_list;
}
