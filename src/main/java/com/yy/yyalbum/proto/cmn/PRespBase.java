/*
 * Common response header with app id, sequence, an error code and a message, named b0 to b3 like
 * PReqBase's fields; it has no list or map fields.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PRespBase implements TypeProvider {
    public int b0app_id;
    public int b1seq;
    public int b2err;
    public String b3err_msg;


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
