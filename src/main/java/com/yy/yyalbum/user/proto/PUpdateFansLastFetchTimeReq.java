package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * Marks the fans list of f0uid as fetched now, which clears the new fans count.
 */
public class PUpdateFansLastFetchTimeReq extends PReqBase {
    /**
     * The user whose new fans count this request clears.
     */
    public int f0uid;
}
