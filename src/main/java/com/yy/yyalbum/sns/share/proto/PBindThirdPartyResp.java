/*
 * Reply to a bind request, carrying only the uid to match against the sender.
 */
package com.yy.yyalbum.sns.share.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PBindThirdPartyResp extends PRespBase {
	public int f1uid;			// 用来校验是否是属于此用户的回包

}
