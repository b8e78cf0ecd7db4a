/*
 * Message carrying a user id, an album id and album attributes. Its TypeProvider methods return
 * null for every field, so no map key, list element or map value type is reported.
 */
package com.yy.yyalbum.album.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PAlbumAttrs;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

public class PUpdateAlbumInfoNotify extends PReqBase implements TypeProvider {
	public int f0uid;
	public long f1album_id;
	public PAlbumAttrs f2attrs;
	
	@Override
	public Class<?> typeOfMapKey(Field f) {
		return null;
	}

	@Override
	public Class<?> typeOfListElem(Field f) {
		return null;
	}

	@Override
	public Class<?> typeofMapVal(Field f) {
		return null;	
	}

}
