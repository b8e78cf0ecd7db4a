/*
 * Paged response of recommended posts, telling the list decoder that f3posts holds PPostInfo
 * elements.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetRecommendedPostsResp extends PRespBase {
	public int f0uid;
	public int f1offset; 
	public int f2limit;
	public List<PPostInfo> f3posts;
	@Override
	public Class<?> typeOfListElem(Field fld) {
		try {
			// Only the public f3posts field maps to PPostInfo; everything else returns null.
			if (PGetRecommendedPostsResp.class.getField("f3posts").equals(fld))
				return PPostInfo.class;
		} catch (NoSuchFieldException e) {
		
			e.printStackTrace();
		}
		return null;
	}
}
