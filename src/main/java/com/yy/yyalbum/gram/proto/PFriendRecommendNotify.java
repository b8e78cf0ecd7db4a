/*
 * Notification carrying a mini user profile and that user's registration timestamp; it declares no
 * list or map fields, so all three TypeProvider lookups return null.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PMiniUserInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PFriendRecommendNotify extends PReqBase implements TypeProvider {
	public PMiniUserInfo f0uinfo;
	public long f1reg_timestamp; //注册时间
	@Override
	public Class<?> typeOfListElem(Field fld) {
		return null;
	}
	@Override
	public Class<?> typeOfMapKey(Field fld) {
		return null;
	}
	@Override
	public Class<?> typeofMapVal(Field fld) {
		return null;
	}

}
