/*
 * Request payload holding f0uid, a long f1seq_no and an int f2limit.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetFaceChangeBySeqReq extends PReqBase {

	public int f0uid;

	public long f1seq_no;

	public int f2limit;
}
