/*
 * Reply to a binding-status check, holding one status per platform keyed by platform type. Both
 * map hooks return Integer only for f1third_party_binding_status_map, so a reflective decoder
 * knows that map's key and value types; any other field gets null.
 */
package com.yy.yyalbum.sns.share.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.Map;

public class PCheckThirdPartyResp extends PRespBase {
	
	public int f0uid;			        	// 用来校验是否是属于此用户的回包
	public Map<Integer, Integer> f1third_party_binding_status_map;	// 各平台的绑定状态, key 为平台类型

	@Override
	public Class<?> typeOfMapKey(Field f) {
		try {
			// getField finds public fields only; if the lookup throws, the trace is printed and
			// the method falls through to null.
			if (PCheckThirdPartyResp.class.getField("f1third_party_binding_status_map").equals(f)) {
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
			if (PCheckThirdPartyResp.class.getField("f1third_party_binding_status_map").equals(f)) {
				return Integer.class;
			}

		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return null;
	}
}
