/*
 * Wraps a user record with post, follow and fan counts; the nested PUserInfo is a plain field, not
 * a list, so every lookup returns null.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PUserProfile implements TypeProvider {
    public PUserInfo f0uinfo;
    public int f1post_count;
    public int f2follow_count;
    public int f3fans_count;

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
