package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PFollowFanInfo;
import com.yy.yyalbum.proto.cmn.PRespBase;

import java.lang.reflect.Field;
import java.util.List;

/**
 * One page of fans, with the time the fans list was last fetched; the first fields echo the request.
 */
public class PGetFansResp extends PRespBase {
    public int f0uid;
    public int f1owner_uid;
    public int f2offset;
    public int f3limit;
    public String f4key;
    public List<PFollowFanInfo> f5fans;
    /**
     * This is the point from which new fans are counted.
     */
    public long f6last_fetch_time;

    @Override
    public Class<?> typeOfListElem(Field field) {
        try {
            // This gives the element class of f5fans, hidden by generics erasure; other fields get
            // null.
            if (PGetFansResp.class.getField("f5fans").equals(field))
                return PFollowFanInfo.class;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }
}
