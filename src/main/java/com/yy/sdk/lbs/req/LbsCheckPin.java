/*
 * Sends a phone number and PIN to the server for checking and turns the reply into a result for
 * the listener. getReqData builds the PCheckPINCode message, and handleData parses
 * PCheckPINCodeRes. When the phone is already registered, handleData stores the returned login
 * info in the LbsManager. A timeout or a parse failure disconnects the LbsManager.
 */
package com.yy.sdk.lbs.req;

import android.content.Context;

import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.lbs.proto.PCheckPINCode;
import com.yy.sdk.lbs.proto.PCheckPINCodeRes;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.req.GlobalSeq;
import com.yy.sdk.req.ResReqBase;
import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.udata.DeviceId;
import com.yy.sdk.udata.YYError;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LbsCheckPin extends ResReqBase<PCheckPINCodeRes> {
    private Context mContext;
    private LbsManager mLbsManager;
    private long mPhoneNo;
    private short mPinCode;
    private int mReqSeq;

    public LbsCheckPin(Context context, LbsManager lbsManager, ResResultListener<PCheckPINCodeRes> listener, long phoneNo, short pinCode) {
        super(lbsManager, IProtoHelper.PCheckPINCodeURI, IProtoHelper.PCheckPinCodeResURI, listener, true);
        this.mContext = context;
        this.mLbsManager = lbsManager;
        this.mPhoneNo = phoneNo;
        this.mPinCode = pinCode;
        // The sequence number is taken once here, so every call to getReqData and reqSeq uses the
        // same value.
        this.mReqSeq = GlobalSeq.nextSeq();
    }

    protected ByteBuffer getReqData() {
        VLDebug.logV("LbsCheckPin.getReqData");
        PCheckPINCode req = new PCheckPINCode();
        req.appId = "YOUR_APP_ID";
        req.appSecret = "YOUR_APP_SECRET";
        req.telNo = this.mPhoneNo;
        req.seqId = this.mReqSeq;
        req.pinCode = this.mPinCode;
        req.deviceId = DeviceId.get(this.mContext);
        VLDebug.logV("LbsCheckPinCode.doExecute, req:" + req);
        return IProtoHelper.protoToByteBuffer(this.mReqUri, req);
    }

    public int reqSeq() {
        return this.mReqSeq;
    }

    protected void handleTimeout() {
        VLDebug.logE("LbsCheckPinCode.handleTimeout");
        super.handleTimeout();
        this.mLbsManager.disconnect();
    }

    protected boolean handleData(int uri, ByteBuffer data, boolean fragment) {
        // The reply is read little-endian. For a fragment the header is skipped first, so
        // unmarshall starts at the body.
        data.order(ByteOrder.LITTLE_ENDIAN);
        if (fragment) {
            IProtoHelper.skipHeader(data);
        }
        PCheckPINCodeRes res = new PCheckPINCodeRes();
        try {
            res.unmarshall(data);
            VLDebug.logI("LbsCheckPinCode success!! login info:" + res.loginInfo);
            // The conflict login info is saved before notifying, so it is already in the manager
            // when the listener runs.
            if (res.resCode == YYError.RES_ECONFLICT) {
                VLDebug.logW("this phone is already registered:" + this.mPhoneNo + "->" + res.loginInfo);
                this.mLbsManager.setConflictLoginInfo(res.loginInfo);
            }
            // Any resCode, including the conflict, is reported as RES_SUCCESS with the response,
            // so the listener must check res.resCode itself.
            notifyResult(YYError.RES_SUCCESS, res);
            return true;
        } catch (InvalidProtocolData e) {
            VLDebug.logE("LbsCheckPinCode unmarshall failed", e);
            // Code 15 is used for InvalidProtocolData and 12 for any other exception. Both paths
            // also disconnect and return false.
            notifyResult(15);
            this.mLbsManager.disconnect();
            return false;
        } catch (Exception e) {
            VLDebug.logE("LbsCheckPinCode parse PCheckPINCodeRes failed", e);
            notifyResult(12);
            this.mLbsManager.disconnect();
            return false;
        }
    }
}
