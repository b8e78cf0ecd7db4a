/*
 * Message type ids for the share protocol, grouped as request and reply pairs for bind, unbind,
 * binding check and batch share. Each reply id is its request id plus 0x100, and each pair starts
 * 0x200 after the previous one.
 */
package com.yy.yyalbum.sns.share.proto;

public interface ShareProtoUris {
	// 绑定第三方平台
	public final static int kBindThirdPartyReq    = 0x00083417; 
	public final static int kBindThirdPartyResp   = 0x00083517;

	// 解除绑定第三方平台
	public final static int kUnBindThirdPartyReq  = 0x00083617; 
	public final static int kUnBindThirdPartyResp = 0x00083717;

	// 校验第三方平台的绑定状态
	public final static int kCheckThirdPartyReq   = 0x00083817;
	public final static int kCheckThirdPartyResq  = 0x00083917;
	
	// 批量分享到第三方平台
	public final static int kBatchShareThirdPartyReq = 0x00083a17;
	public final static int kBatchShareThirdPartyResq= 0x00083b17;
}
