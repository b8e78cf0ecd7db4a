package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.proto.cmn.PUserProfile;

/**
 * Profile of f1owner_uid, and the caller's relation to that user (a user.Relation value).
 */
public class PGetUserProfileResp extends PRespBase {
    public int f0uid;
    public int f1owner_uid;
    public PUserProfile f2profile;
    /**
     * This is one byte holding f0uid's relation to f1owner_uid.
     */
    public byte f3relation;
}
