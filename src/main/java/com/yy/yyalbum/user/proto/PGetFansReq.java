package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * One page of the fans of f1owner_uid; f4key filters by name, "" for all.
 */
public class PGetFansReq extends PReqBase {
    public int f0uid;
    public int f1owner_uid;
    /**
     * Offset and limit pick the page, and the response echoes both.
     */
    public int f2offset;
    public int f3limit;
    public String f4key;
}
