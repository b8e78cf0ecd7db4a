/*
 * Paged comment-list response whose typeOfListElem tells the decoder that f5comments holds
 * PCommentInfo elements.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PCommentInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetCommentListResp extends PRespBase {
	public int f0uid;
	public long f2post_id;
	public int f3offset;
	public int f4limit;
	public List<PCommentInfo> f5comments;
	@Override
	public Class<?> typeOfListElem(Field fld) {
		try {
			// Compares fld with the public f5comments field found by reflection; every other
			// field, and a NoSuchFieldException, yields null.
			if (PGetCommentListResp.class.getField("f5comments").equals(fld))
				return PCommentInfo.class;
		} catch (NoSuchFieldException e) {
		
			e.printStackTrace();
		}
		return null;
	}
}
