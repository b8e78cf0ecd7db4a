/*
 * Response payload with the same f0uid, f1seq_no and f2limit fields as the request, plus a list of
 * PFaceInfo.
 */
package com.yy.yyalbum.face.proto;

import com.yy.yyalbum.proto.cmn.PFaceInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PGetFaceChangeBySeqResp extends PRespBase {

	public int f0uid;

	public long f1seq_no;

	public int f2limit;

	public List<PFaceInfo> f3face_list;

	/**
	 * Reports PFaceInfo.class only for f3face_list. Any other field yields null, as does a
	 * NoSuchFieldException after its stack trace prints.
	 */
	@Override
	public Class<?> typeOfListElem(Field field) {
		try {
			if (PGetFaceChangeBySeqResp.class.getField("f3face_list").equals(field)) {
				return PFaceInfo.class;
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}
}
