/*
 * Request for one post's details, with separate limits for likes and comments.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetPostInfoReq extends PReqBase {
	public int f0uid;
	public int f1owner_uid;
	public long f2post_id;
	public int f3like_limit;
	public int f4comment_limit;
}
