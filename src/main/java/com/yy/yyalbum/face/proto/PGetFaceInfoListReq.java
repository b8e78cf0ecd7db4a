/*
 * Request payload holding f0uid plus the ints f1offset and f2limit.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetFaceInfoListReq extends PReqBase {
	
	public int f0uid;
	
	public int f1offset;
	
	public int f2limit;
}
