/*
 * Request message carrying a single user id, built on the shared request base type.
 */
package com.yy.yyalbum.misc.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PGetMiscStragetyReq extends PReqBase {
    public int uid;
}
