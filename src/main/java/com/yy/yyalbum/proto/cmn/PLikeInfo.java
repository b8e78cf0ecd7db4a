/*
 * Holds one like on a post, made up of the liking user, a relation byte and a time, and converts
 * it to LikeInfo.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.gram.LikeInfo;
import com.yy.yyalbum.proto.TypeProvider;

import java.lang.reflect.Field;

public class PLikeInfo implements TypeProvider {
    public LikeInfo toLikeInfo() {
        LikeInfo likeInfo = new LikeInfo();
        // f0liker must be non-null, because it is dereferenced to build the MiniUserInfo.
        likeInfo.liker = f0liker.toMiniUserInfo();
        likeInfo.relation = f1relation;
        likeInfo.timestamp = f2timestamp;
        return likeInfo;
    }

    public PMiniUserInfo f0liker;
    public byte f1relation;
    public long f2timestamp;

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
