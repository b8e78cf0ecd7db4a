/*
 * Sends a logout request for one uid and reports the server's answer to the result listener.
 * getReqData serializes a PCS_Logout carrying the stored uid, and handleData skips the header when
 * present, unmarshalls a PCS_LogoutRes and maps opRes 1 to RES_SUCCESS and any other value to
 * RES_FAILED.
 */
package com.yy.sdk.linkd.req;

import com.yy.sdk.linkd.proto.PCS_Logout;
import com.yy.sdk.linkd.proto.PCS_LogoutRes;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.req.ReqBase;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.YYError;

import java.nio.ByteBuffer;

public class LinkdLogout extends ReqBase {
    private int mUid;

    public LinkdLogout(DataSource dataSource, ResultListener resultListener, int uid) {
        super(dataSource, 5143, IProtoHelper.PCS_LogoutResURI, resultListener, false);
        this.mUid = uid;
    }

    protected ByteBuffer getReqData() {
        PCS_Logout req = new PCS_Logout();
        req.uid = this.mUid;
        return IProtoHelper.protoToByteBuffer(this.mReqUri, req);
    }

    public int reqSeq() {
        // The sequence number is a fixed 1 for every instance.
        return 1;
    }

    protected boolean handleData(int uri, ByteBuffer rspBuf, boolean hasHead) {
        if (hasHead) {
            IProtoHelper.skipHeader(rspBuf);
        }
        try {
            PCS_LogoutRes res = new PCS_LogoutRes();
            res.unmarshall(rspBuf);
            if (res.opRes == 1) {
                notifyResult(YYError.RES_SUCCESS);
            } else {
                notifyResult(YYError.RES_FAILED);
            }
            return true;
        } catch (Exception e) {
            notifyResult(YYError.RES_FAILED);
            return false;
        }
    }
}
