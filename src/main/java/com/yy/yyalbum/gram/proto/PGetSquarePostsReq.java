/*
 * Paged request for square posts, by user, offset and limit.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetSquarePostsReq extends PReqBase {
	public int f0uid;
	public int f1offset;
	public int f2limit;
}
