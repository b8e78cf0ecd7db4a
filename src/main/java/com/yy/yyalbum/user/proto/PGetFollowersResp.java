/*
 * Reply message whose only list field gets its element class through typeOfListElem.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PFollowFanInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

/**
 * One page of followed users; the first fields echo the request.
 */
public class PGetFollowersResp extends PRespBase {
    public int f0uid;
    public int f1owner_uid;
    public int f2offset;
    public int f3limit;
    public String f4key;
    public List<PFollowFanInfo> f5followers;

    /**
     * Returns PFollowFanInfo for f5followers and null for any other field; the string has to match
     * the field name, or getField throws and null is returned.
     */
    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            if (PGetFollowersResp.class.getField("f5followers").equals(field))
                return PFollowFanInfo.class;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
