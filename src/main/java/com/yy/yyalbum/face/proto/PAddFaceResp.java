/*
 * Response payload with f0uid, a PFaceInfo list and a long f2se1_no, built on PRespBase.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PFaceInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PAddFaceResp extends PRespBase{
	
	public int f0uid;
	
	public List<PFaceInfo> f1face_list;
	
	public long f2se1_no;

	/**
	 * Matches by reflection: PFaceInfo.class for f1face_list, and null for any other field or on
	 * NoSuchFieldException.
	 */
	@Override
	public Class<?> typeOfListElem(Field field) {
		try {
			if (PAddFaceResp.class.getField("f1face_list").equals(field)) {
				return PFaceInfo.class;
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}
}
