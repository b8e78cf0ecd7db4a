package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * One page of the caller's friends whose name matches f3key.
 */
public class PSearchFriendReq extends PReqBase {
    public int f0uid;
    public int f1offset;
    public int f2limit;
    /**
     * This is the name to match; the response echoes it with the page.
     */
    public String f3key;
}
