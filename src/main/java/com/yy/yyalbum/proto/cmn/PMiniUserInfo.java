/*
 * Holds the small user summary embedded in comments, likes, posts and follow entries, and converts
 * it to MiniUserInfo by copying uid, icon URL and name.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.user.MiniUserInfo;

import java.lang.reflect.Field;

@SuppressWarnings("unused")
public class PMiniUserInfo implements TypeProvider {
    /**
     * Returns a new object on each call; the strings are shared by reference, not copied.
     */
    public MiniUserInfo toMiniUserInfo() {
        MiniUserInfo miniUserInfo = new MiniUserInfo();
        miniUserInfo.uid = f0uid;
        miniUserInfo.iconUrl = f1icon_url;
        miniUserInfo.name = name;
        return miniUserInfo;
    }

    public int f0uid;
    public String f1icon_url;
    public String name;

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
