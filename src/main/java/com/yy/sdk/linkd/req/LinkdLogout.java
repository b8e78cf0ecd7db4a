package com.yy.sdk.linkd.req;

import com.yy.sdk.linkd.proto.PCS_Logout;
import com.yy.sdk.linkd.proto.PCS_LogoutRes;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.req.ReqBase;
import com.yy.sdk.req.ResultListener;

import java.nio.ByteBuffer;

public class LinkdLogout extends ReqBase {
    private int mUid;

    public LinkdLogout(DataSource dataSource, ResultListener resultListener, int uid) {
        super(dataSource, 5143, 5143, resultListener, false);
        this.mUid = uid;
    }

    protected ByteBuffer getReqData() {
        PCS_Logout pcs_logout = new PCS_Logout();
        pcs_logout.uid = this.mUid;
        return IProtoHelper.protoToByteBuffer(this.mReqUri, pcs_logout);
    }

    public int reqSeq() {
        return 1;
    }

    protected boolean handleData(int uri, ByteBuffer rspBuf, boolean isNewProtoRopMsg) {
        if (isNewProtoRopMsg) {
            IProtoHelper.skipHeader(rspBuf);
        }
        try {
            PCS_LogoutRes res = new PCS_LogoutRes();
            res.unmarshall(rspBuf);
            if (res.opRes == 1) {
                notifyResult(200);
            } else {
                notifyResult(1);
            }
            return true;
        } catch (Exception e) {
            notifyResult(1);
            return false;
        }
    }
}
