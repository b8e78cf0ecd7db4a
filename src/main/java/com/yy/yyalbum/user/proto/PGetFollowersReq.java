package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * One page of the users f1owner_uid follows; f4key filters by name, "" for all.
 */
public class PGetFollowersReq extends PReqBase {
    public int f0uid;
    public int f1owner_uid;
    public int f2offset;
    /**
     * Offset and limit pick the page, and the response echoes both.
     */
    public int f3limit;
    public String f4key;
}
