/*
 * Response echoing the post-info request fields and carrying the post itself as a PPostInfo in
 * f5post.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

public class PGetPostInfoResp extends PRespBase {
	public int f0uid;
	public int f1owner_uid;
	public long f2post_id;
	public int f3like_limit;
	public int f4comment_limit;
	public PPostInfo f5post;
	
}
