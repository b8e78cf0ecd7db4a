/*
 * Request to like a post, identified by owner and post id.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PLikePostReq extends PReqBase {
	public int f0uid;
	public int f1owner_uid;
	public long f2post_id;
}
