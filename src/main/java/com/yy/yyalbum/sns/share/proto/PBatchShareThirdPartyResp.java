/*
 * Response to a batch share, carrying the uid and a map of the platforms where sharing failed.
 * Both map hooks report Integer keys and values for f1fail_map only, so a reflective decoder can
 * build that map, and return null for any other field.
 */
package com.yy.yyalbum.sns.share.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.Map;

public class PBatchShareThirdPartyResp extends PRespBase {
	
	public int f0uid;			        	// 用户的Uid
	public Map<Integer, Integer> f1fail_map;		// 分享失败的平台 map<int,int> fail_map;

	@Override
	public Class<?> typeOfMapKey(Field f) {
		try {
			if (PBatchShareThirdPartyResp.class.getField("f1fail_map").equals(f)) {
				return Integer.class;
			}

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Class<?> typeofMapVal(Field f) {
		try {
			if (PBatchShareThirdPartyResp.class.getField("f1fail_map").equals(f)) {
				return Integer.class;
			}

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}

}
