/*
 * Notification that a user liked a post, carrying the post's photo, the liker's mini profile and a
 * timestamp; it declares no list or map fields, so every TypeProvider lookup returns null.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PMiniUserInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PLikeNotify extends PReqBase implements TypeProvider {
	public int f0uid;
	public long f1post_id;
	public String f2post_photo;
	public PMiniUserInfo f3liker; //点赞人
	public long f4timestamp;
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
