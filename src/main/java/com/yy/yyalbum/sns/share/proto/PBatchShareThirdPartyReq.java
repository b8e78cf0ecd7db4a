/*
 * Request message for sharing one piece of content to several third-party platforms at once.
 * typeOfListElem tells a reflective codec that f2third_party_type_to_share holds Integer elements,
 * and both map hooks return null because the message has no map fields.
 */
package com.yy.yyalbum.sns.share.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;
import java.util.List;

public class PBatchShareThirdPartyReq extends PReqBase implements TypeProvider {
	
	public int f0uid;						 // 用户的id
	public String f1share_content;		     // 分享的图片连接和内容文字
	public List<Integer> f2third_party_type_to_share;	   // 分享到哪几个第三方平台

	@Override
	public Class<?> typeOfListElem(Field f) {
		try {
			if (PBatchShareThirdPartyReq.class.getField("f2third_party_type_to_share").equals(f)) {
				return Integer.class;
			}

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Class<?> typeOfMapKey(Field f) {
		return null;
	}

	@Override
	public Class<?> typeofMapVal(Field f) {
		return null;
	}
}
