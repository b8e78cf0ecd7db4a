/*
 * Response payload with the request's f0uid, f1offset and f2limit plus a list of PFaceInfo.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PFaceInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetFaceInfoListResp extends PRespBase{

	public int f0uid;
	
	public int f1offset;
	
	public int f2limit;
	
	public List<PFaceInfo> f3face_list;

	/**
	 * Returns PFaceInfo.class only for f3face_list; other fields, or a failed lookup, return null.
	 */
	@Override
	public Class<?> typeOfListElem(Field field) {
		try {
			if (PGetFaceInfoListResp.class.getField("f3face_list").equals(field)) {
				return PFaceInfo.class;
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}
}
