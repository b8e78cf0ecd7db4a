/*
 * Paged like-list response whose typeOfListElem declares that the f5likes list holds PLikeInfo
 * elements.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PLikeInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetLikeListResp extends PRespBase {
	public int f0uid;
	public long f2post_id;
	public int f3offset;
	public int f4limit;
	public List<PLikeInfo> f5likes;
	@Override
	public Class<?> typeOfListElem(Field fld) {
		try {
			// Only the public f5likes field maps to PLikeInfo; other fields, or a failed
			// reflective lookup, return null.
			if (PGetLikeListResp.class.getField("f5likes").equals(fld))
				return PLikeInfo.class;
		} catch (NoSuchFieldException e) {
		
			e.printStackTrace();
		}
		return null;
	}
}
