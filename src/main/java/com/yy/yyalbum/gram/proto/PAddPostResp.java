/*
 * Response echoing a new post's user, photos and description, and telling the list decoder that
 * f1photos holds String elements.
 */
package com.yy.yyalbum.gram.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

public class PAddPostResp extends PRespBase {
	public int f0uid;
	public List<String> f1photos;
	public String f2description;

	@Override
	public Class<?> typeOfListElem(Field fld) {
		try {
			// Matches fld by reflection against the public f1photos field; any other field, or a
			// failed lookup, returns null.
			if (PAddPostResp.class.getField("f1photos").equals(fld))
				return String.class;
		} catch (NoSuchFieldException e) {

			e.printStackTrace();
		}
		return null;
	}
}
