/*
 * Holds one follow or fan entry: the other user's mini profile, a timestamp and a relation byte;
 * no field is a list or map, so every type lookup returns null.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PFollowFanInfo implements TypeProvider {
    public PMiniUserInfo f0uinfo;
    public long f1timestamp;
    public byte f2relation;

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
