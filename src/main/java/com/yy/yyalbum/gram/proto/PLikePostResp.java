/*
 * Response echoing the user, owner and post ids of a like request.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PLikePostResp extends PRespBase {
	public int f0uid;
	public int f1owner_uid;
	public long f2post_id;
}
