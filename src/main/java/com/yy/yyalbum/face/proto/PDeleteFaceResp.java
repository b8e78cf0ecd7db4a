/*
 * Response payload with f0uid, a list of face id strings and a long f2seq_no.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PDeleteFaceResp extends PRespBase{

	public int f0uid;
	
	public List<String> f1face_id_list;
	
	public long f2seq_no;
	
	/**
	 * Returns String.class only for f1face_id_list; other fields, or a failed reflective lookup,
	 * give null.
	 */
	@Override
	public Class<?> typeOfListElem(Field field) {
		try {
			if (PDeleteFaceResp.class.getField("f1face_id_list").equals(field)) {
				return String.class;
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}
}
