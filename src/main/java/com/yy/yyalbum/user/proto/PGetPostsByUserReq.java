package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * One page of the posts of f1owner_uid.
 */
public class PGetPostsByUserReq extends PReqBase {
    public int f0uid;
    public int f1owner_uid;
    /**
     * Offset and limit pick the page, and the response echoes both.
     */
    public int f2offset;
    public int f3limit;
}
