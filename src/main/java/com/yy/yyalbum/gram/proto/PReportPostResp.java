/*
 * Response echoing the reporter, post, owner, text and byte reason code of a report request.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PReportPostResp extends PRespBase {
	public int f0uid;
	public long f1post_id;
	public int f2owner_uid;
	public String f3content;
	public byte f4reason; // 举报原因
}
