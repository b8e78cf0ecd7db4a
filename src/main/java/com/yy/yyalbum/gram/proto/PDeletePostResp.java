/*
 * Response echoing the user id and post id from a delete-post request.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PDeletePostResp extends PRespBase {
	public int f0uid;
	public long f1post_id;
}
