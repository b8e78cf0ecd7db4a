/*
 * Paged request for recommended posts, by user, offset and limit.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetRecommendedPostsReq extends PReqBase {
	public int f0uid;
	public int f1offset; 
	public int f2limit;	
}
