/*
 * Request reporting a post, with free-text content and a byte reason code.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PReportPostReq extends PReqBase {
	public int f0uid;
	public long f1post_id;
	public int f2owner_uid;
	public String f3content;
	public byte f4reason; // 举报原因
}
