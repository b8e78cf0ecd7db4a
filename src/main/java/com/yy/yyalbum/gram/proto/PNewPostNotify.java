/*
 * Notification of a new post, carrying the owner's id and name, the post id and its description;
 * all three TypeProvider lookups return null because no list or map fields are declared.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PNewPostNotify extends PReqBase implements TypeProvider {
	public int f0owner_uid;
	public String f1owner_name;
	public long f2post_id;
	public String f3description;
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
