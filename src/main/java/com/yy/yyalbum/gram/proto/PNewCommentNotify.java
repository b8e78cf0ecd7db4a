/*
 * Notification of a new comment on a post, carrying the post's photo, the commenter's mini
 * profile, the comment text and a timestamp; with no list or map fields declared, all three
 * TypeProvider lookups return null.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PMiniUserInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PNewCommentNotify extends PReqBase implements TypeProvider {
	public int f0owner_uid;
	public long f1post_id;
	public String f2post_photo;
	public PMiniUserInfo f3commenter; //评论人
	public String f4content;
	public long f5timestamp;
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
