/*
 * Response echoing the recommender, owner, post id and text of a recommend request.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PRecommendPostResp extends PRespBase {
	public int f0recommender_uid;
	public int f1owner_uid;
	public long f2post_id;
	public String f3content;
}
