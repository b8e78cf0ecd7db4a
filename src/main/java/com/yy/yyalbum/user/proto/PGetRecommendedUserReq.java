package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * One page of users recommended to f0uid.
 */
public class PGetRecommendedUserReq extends PReqBase {
    public int f0uid;
    /**
     * Offset and limit pick the page, and the response echoes both.
     */
    public int f1offset;
    public int f2limit;
}
