/*
 * Request for one user's third-party binding status, identified by uid.
 */
package com.yy.yyalbum.sns.share.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PCheckThirdPartyReq extends PReqBase {
	
	public int f0uid;			// 要查询绑定状态的用户的id

}
