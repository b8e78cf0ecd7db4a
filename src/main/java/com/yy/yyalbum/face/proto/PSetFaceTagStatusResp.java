/*
 * Response payload with f0uid, the face id list, an int f2status and a long f3seq_no.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PSetFaceTagStatusResp extends PRespBase {

	public int f0uid;

	public List<String> f1face_id_list;

	public int f2status;
	
	public long f3seq_no;
	
	/**
	 * Returns String.class only for f1face_id_list; any other field, or a failed lookup, gives
	 * null.
	 */
	@Override
	public Class<?> typeOfListElem(Field field) {
		try {
			if (PSetFaceTagStatusResp.class.getField("f1face_id_list").equals(field)) {
				return String.class;
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}
}
