/*
 * Request to remove one user's binding to the given third-party platform.
 */
package com.yy.yyalbum.sns.share.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PUnBindThirdPartyReq extends PReqBase {
	public int f0uid;					// 想要解除绑定的用户的id
	public int f1thrid_party_type;   	// 解除绑定的第三方平台的类型
}
