/*
 * Request message carrying two uids as plain public fields.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * f0uid_from starts following f1uid_to.
 */
public class PFollowUserReq extends PReqBase {
    public int f0uid_from;
    public int f1uid_to;
}
