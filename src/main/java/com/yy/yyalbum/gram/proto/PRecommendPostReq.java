/*
 * Request to recommend a post, with recommender, owner, post id and text.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PRecommendPostReq extends PReqBase {
	public int f0recommender_uid;
	public int f1owner_uid;
	public long f2post_id;
	public String f3content;
}
