/*
 * Request message sending a user id with a misc_photo_strategy string to store.
 */
package com.yy.yyalbum.misc.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

public class PUpdateMiscStragetyReq extends PReqBase {
    public int uid;
    public String misc_photo_strategy;
}
