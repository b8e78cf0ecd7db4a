/*
 * Reply to an unbind request, carrying the uid to match against the sender.
 */
package com.yy.yyalbum.sns.share.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PUnBindThirdPartyResp extends PRespBase {

	public int f0uid;		// 用来校验是否是属于此用户的回包
	
}
