package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

/**
 * The value stored under f1key.
 */
public class PGetUserDataResp extends PRespBase {
    public int f0uid;
    public String f1key;
    /**
     * This holds the value stored under f1key.
     */
    public String f2val;
}
