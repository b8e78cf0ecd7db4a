package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

/**
 * Number of new fans of f0uid.
 */
public class PGetNewFansCountResp extends PRespBase {
    public int f0uid;
    /**
     * This counts fans gained since the fans list was last fetched.
     */
    public int f1count;
}
