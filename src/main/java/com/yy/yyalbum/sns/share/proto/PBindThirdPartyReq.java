/*
 * Request to bind a user account to a third-party platform, carrying that platform's token, its
 * user id and the binding's lifetime.
 */
package com.yy.yyalbum.sns.share.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PBindThirdPartyReq extends PReqBase {
	public int f0uid;					// 想要绑定的用户的id
	public int f1thrid_party_type;   	// 绑定第三方平台的类型
	public String f2access_token;      	// 用来校验是否是属于此用户的有效的access_token
	public String f3third_party_uid;    // 第三方平台用户的id
	public int f4expire_time;        	// 绑定平台的有效期
}
