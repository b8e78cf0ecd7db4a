/*
 * Request to delete one post, identified by user id and post id.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PDeletePostReq extends PReqBase {
	public int f0uid;
	public long f1post_id;
}
