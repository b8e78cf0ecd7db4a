package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * Request for one user's info; f0uid is the user asked about, not necessarily the caller.
 */
public class PGetUserInfoReq extends PReqBase {
    /**
     * The response echoes this uid together with the info.
     */
    public int f0uid;
}
