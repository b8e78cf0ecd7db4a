/*
 * Pairs a photo's digest with its extra string; it has no list or map fields, so all three type
 * lookups return null.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PPhotoData implements TypeProvider {
    public String f0photo_md5;
    public String f1extra;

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
