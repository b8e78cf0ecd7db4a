/*
 * A response message with the same two user id fields as PUndoFollowUserReq.
 */
package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

/**
 * Echoes the unfollow request.
 */
public class PUndoFollowUserResp extends PRespBase {
    public int f0uid_from;
    public int f1uid_to;
}
