package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * Stores f2val for the user under f1key.
 */
public class PSetUserDataReq extends PReqBase {
    /**
     * Read back PSetUserDataResp.f2val to learn what the server actually stored.
     */
    public int f0uid;
    public String f1key;
    public String f2val;
}
