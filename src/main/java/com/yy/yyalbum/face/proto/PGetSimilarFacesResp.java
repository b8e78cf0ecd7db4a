/*
 * Response payload with the request's four fields plus f4total_count and a string list
 * f5similar_faces.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetSimilarFacesResp extends PRespBase {

	public int f0uid;

	public List<String> f1face_list;
	
	public int f2page_index;
	
	public int f3page_size;
	
	public int f4total_count;
	
	public List<String> f5similar_faces;
	
	/**
	 * Both list fields hold strings, so a match on either returns String.class. Other fields, or a
	 * NoSuchFieldException from either lookup, return null.
	 */
	@Override
	public Class<?> typeOfListElem(Field field) {
		try {
			if (PGetSimilarFacesResp.class.getField("f1face_list").equals(field)
					|| PGetSimilarFacesResp.class.getField("f5similar_faces").equals(field)) {
				return String.class;
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}
}
