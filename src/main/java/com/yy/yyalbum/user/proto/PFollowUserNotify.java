/*
 * Notify message with plain fields that answers the three TypeProvider lookups.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.cmn.PReqBase;

import java.lang.reflect.Field;

/**
 * Sent to f2uid_to when f0uid_from (named f1name_from) follows them.
 */
public class PFollowUserNotify extends PReqBase implements TypeProvider {
    public int f0uid_from;
    public String f1name_from;
    public int f2uid_to;

    /**
     * It has no list or map fields, so all three lookups return null for every field.
     */
    @Override
    public Class<?> typeOfListElem(Field field) {
        return null;
    }

    @Override
    public Class<?> typeOfMapKey(Field field) {
        return null;
    }

    @Override
    public Class<?> typeofMapVal(Field field) {
        return null;
    }
}
