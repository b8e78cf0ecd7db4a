package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * Profile of f1owner_uid as seen by the caller f0uid.
 */
public class PGetUserProfileReq extends PReqBase {
    public int f0uid;
    /**
     * This is the user whose profile is read; the relation returned is f0uid's to them.
     */
    public int f1owner_uid;
}
