/*
 * Request payload with f0uid and a list of PFaceInfo records, built on PReqBase.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PFaceInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.List;

public class PAddFaceReq extends PReqBase {
	
	public int f0uid;
	
	public List<PFaceInfo> f1face_list;
}
