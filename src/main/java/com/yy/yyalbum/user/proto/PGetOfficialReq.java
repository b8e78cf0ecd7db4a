package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * The uids of the official accounts.
 */
public class PGetOfficialReq extends PReqBase {
    /**
     * The response echoes this uid next to the official uids.
     */
    public int f0uid;
}
