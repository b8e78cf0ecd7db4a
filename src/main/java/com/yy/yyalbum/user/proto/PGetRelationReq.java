package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.List;

/**
 * Relations of the caller to each uid in the list.
 */
public class PGetRelationReq extends PReqBase {
    public int f0uid;
    /**
     * One relation comes back per uid, keyed by that uid.
     */
    public List<Integer> f1uid_list;
}
