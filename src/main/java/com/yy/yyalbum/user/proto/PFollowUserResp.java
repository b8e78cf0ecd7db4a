package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

/**
 * Echoes the follow request.
 */
public class PFollowUserResp extends PRespBase {
    /**
     * These are the same ids as the request, so a reply can be matched to it.
     */
    public int f0uid_from;
    public int f1uid_to;
}
