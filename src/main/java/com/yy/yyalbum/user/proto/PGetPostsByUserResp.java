/*
 * Reply message whose single list field gets its element class through typeOfListElem.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PPostInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

/**
 * One page of a user's posts; the first fields echo the request.
 */
public class PGetPostsByUserResp extends PRespBase {
    public int f0uid;
    public int f1owner_uid;
    public int f2offset;
    public int f3limit;
    public List<PPostInfo> f4posts;

    /**
     * Returns PPostInfo for f4posts and null otherwise; renaming the field without changing the
     * string makes getField throw, and null is returned.
     */
    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            if (PGetPostsByUserResp.class.getField("f4posts").equals(field))
                return PPostInfo.class;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
