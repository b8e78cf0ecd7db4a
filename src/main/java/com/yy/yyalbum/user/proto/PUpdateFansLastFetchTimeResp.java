/*
 * A response message carrying only one int user id field.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

/**
 * Echoes the uid.
 */
public class PUpdateFansLastFetchTimeResp extends PRespBase {
    public int f0uid;
}
