package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * Number of fans gained since the fans list was last fetched.
 */
public class PGetNewFansCountReq extends PReqBase {
    /**
     * This is the user whose new fans are counted; the response echoes it.
     */
    public int f0uid;
}
