/*
 * Reply message whose single list field gets its element class through typeOfListElem.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PFollowFanInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

/**
 * One page of recommended users; the first fields echo the request.
 */
public class PGetRecommendedUserResp extends PRespBase {
    public int f0uid;
    public int f1offset;
    public int f2limit;
    public List<PFollowFanInfo> f3users;

    /**
     * Returns PFollowFanInfo for f3users and null otherwise; renaming the field without changing
     * the string makes getField throw, and null is returned.
     */
    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            if (PGetRecommendedUserResp.class.getField("f3users").equals(field))
                return PFollowFanInfo.class;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
