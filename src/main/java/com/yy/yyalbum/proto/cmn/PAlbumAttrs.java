/*
 * Holds an album's birthdate, sex, name, cover digest and a reserved string; it has no List or Map
 * fields, so each TypeProvider lookup returns null.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PAlbumAttrs implements TypeProvider {
    public long f0birthdate;
    public int f1sex;
    public String f2name;
    public String f3cover_md5;
    public String f4reserved;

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
