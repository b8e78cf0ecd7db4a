/*
 * Paged list of recommended posts; this class extends PReqBase and implements TypeProvider
 * directly, reporting PPostInfo for f3posts and null for every map key and value.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetRecommendPostsResp extends PReqBase implements TypeProvider {
	
	public int f0uid;
	public int f1offset; 
	public int f2limit;
	public List<PPostInfo> f3posts;
	@Override
	public Class<?> typeOfListElem(Field fld) {
		try {
			// Reflective match on the public f3posts field; any other field, or a failed lookup,
			// returns null.
			if (PGetRecommendPostsResp.class.getField("f3posts").equals(fld))
				return PPostInfo.class;
		} catch (NoSuchFieldException e) {
		
			e.printStackTrace();
		}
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
