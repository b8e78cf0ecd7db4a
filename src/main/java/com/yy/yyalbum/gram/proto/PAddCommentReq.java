/*
 * Request carrying a comment's text, its target post, post owner and reply-to user.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PAddCommentReq extends PReqBase {
	public int f0uid;
	public int f1reply_to_uid;
	public int f2owner_uid;
	public long f3post_id;
	public String f4content;
}
