/*
 * Response echoing the deleted comment's user, owner, post and comment ids.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PDeleteCommentResp extends PRespBase {
	public int f0uid;
	public int f1owner_uid;
	public long f2post_id;
	public long f3comment_id;
}
