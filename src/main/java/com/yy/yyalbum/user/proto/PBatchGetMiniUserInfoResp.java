/*
 * Reply message whose map is described to the reflective message handling by the two overrides
 * below.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PMiniUserInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Name and icon per uid.
 */
public class PBatchGetMiniUserInfoResp extends PRespBase {
    public int f0uid;
    public Map<Integer, PMiniUserInfo> f1uid_map;

    /**
     * Gives Integer as the key class of f1uid_map and null for any other field.
     */
    @Override
    public Class<?> typeOfMapKey(Field field) {
        try {
            // The string must match the field name; after a rename getField throws, the trace is
            // printed and null is returned.
            if (PBatchGetMiniUserInfoResp.class.getField("f1uid_map").equals(field))
                return Integer.class;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives PMiniUserInfo as the value class of f1uid_map, null otherwise.
     */
    @Override
    public Class<?> typeofMapVal(Field field) {
        try {
            if (PBatchGetMiniUserInfoResp.class.getField("f1uid_map").equals(field))
                return PMiniUserInfo.class;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
