/*
 * Request payload holding f0uid, a list of face id strings and an int f2mask.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.List;

public class PSetFaceTagStatusReq extends PReqBase {

	public int f0uid;

	public List<String> f1face_id_list;

	public int f2mask;
}
