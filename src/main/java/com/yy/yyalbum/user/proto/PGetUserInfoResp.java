package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.proto.cmn.PUserInfo;

/**
 * The user's info, echoing the uid asked about.
 */
public class PGetUserInfoResp extends PRespBase {
    public int f0uid;
    /**
     * This carries the info of the uid in f0uid.
     */
    public PUserInfo f1uinfo;
}
