package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;
import com.yy.yyalbum.proto.cmn.PUserInfo;

/**
 * Replaces the stored info of user f0uid with f1uinfo.
 */
public class PUpdateUserInfoReq extends PReqBase {
    public int f0uid;
    /**
     * The whole info; it replaces what is stored for f0uid.
     */
    public PUserInfo f1uinfo;
}
