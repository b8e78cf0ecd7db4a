/*
 * Reply message with one map from uid to a byte, typed through the two overrides below.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Relation (a user.Relation value) per uid.
 */
public class PGetRelationResp extends PRespBase {
    public int f0uid;
    public Map<Integer, Byte> f1uid_relation_map;

    /**
     * Integer is the key class of f1uid_relation_map; any other field gives null.
     */
    @Override
    public Class<?> typeOfMapKey(Field field) {
        try {
            if (PGetRelationResp.class.getField("f1uid_relation_map").equals(field))
                return Integer.class;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Byte is the value class of the same map; the string must match the field name, or getField
     * throws, the trace is printed and null is returned.
     */
    @Override
    public Class<?> typeofMapVal(Field field) {
        try {
            if (PGetRelationResp.class.getField("f1uid_relation_map").equals(field))
                return Byte.class;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
