/*
 * Response message returning a user id together with its misc_photo_strategy string.
 */
package com.yy.yyalbum.misc.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;

public class PGetMiscStragetyResp extends PRespBase {
    public int uid;
    public String misc_photo_strategy;
}
