package com.yy.yyalbum.user.proto;

import com.yy.yyalbum.proto.cmn.PReqBase;

import java.util.List;

/**
 * Name and icon of each uid in the list.
 */
public class PBatchGetMiniUserInfoReq extends PReqBase {
    public int f0uid;
    /**
     * These are the uids asked about; the response map is keyed by them.
     */
    public List<Integer> f1uid_list;
}
