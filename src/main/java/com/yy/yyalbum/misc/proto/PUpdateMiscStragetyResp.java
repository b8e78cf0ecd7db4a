/*
 * Response message holding a user id and a misc_photo_strategy string after an update.
 */
package com.yy.yyalbum.misc.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PUpdateMiscStragetyResp extends PRespBase {
    public int uid;
    public String misc_photo_strategy;
}
