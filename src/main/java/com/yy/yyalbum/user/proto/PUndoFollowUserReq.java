/*
 * A plain request message holding two int user ids, no logic.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

/**
 * f0uid_from stops following f1uid_to.
 */
public class PUndoFollowUserReq extends PReqBase {
    public int f0uid_from;
    public int f1uid_to;
}
