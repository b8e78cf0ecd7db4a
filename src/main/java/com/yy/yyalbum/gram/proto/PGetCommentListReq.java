/*
 * Paged request for a post's comments, using an offset and a limit.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetCommentListReq extends PReqBase {
	public int f0uid;
	public long f1post_id;
	public int f2offset;
	public int f3limit;
}
