package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * A value the user stored on the server under f1key.
 */
public class PGetUserDataReq extends PReqBase {
    public int f0uid;
    /**
     * This is the key to read; the response echoes it with the value in f2val.
     */
    public String f1key;
}
