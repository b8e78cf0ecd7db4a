/*
 * Request naming a comment to delete by owner, post and comment id.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PDeleteCommentReq extends PReqBase {
	public int f0uid;
	public int f1owner_uid;
	public long f2post_id;
	public long f3comment_id;
}
