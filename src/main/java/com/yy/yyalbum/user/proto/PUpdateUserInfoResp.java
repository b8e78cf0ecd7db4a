package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.proto.cmn.PUserInfo;

/**
 * The info as the server stored it.
 */
public class PUpdateUserInfoResp extends PRespBase {
    public int f0uid;
    /**
     * Read this back, since the stored form may differ from the request.
     */
    public PUserInfo f1uinfo;
}
