/*
 * Common request header: each construction takes the app id from the network session and uses up
 * the next global sequence number.
 */
package com.yy.yyalbum.proto.cmn;

import com.yy.sdk.req.GlobalSeq;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.netreq.NetModel;

public class PReqBase {
    public PReqBase() {
        this.b0app_id = YYAlbumApplication.instance().getModel(NetModel.class).sdkUserData().appId;
        this.b1seq = GlobalSeq.nextSeq();
    }

    public int b0app_id;
    public int b1seq;
}
