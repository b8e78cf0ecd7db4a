/*
 * Asks the server to issue a PIN code for a phone number, optionally telling it not to send the
 * SMS. getReqData builds a PGetPINCode with the device language, the request sequence and the
 * device id. handleData decodes PGetPINCodeRes and reports the PIN as an Integer on success, or
 * the server's resCode otherwise. Timeouts and decode failures disconnect the LbsManager.
 */
package com.yy.sdk.lbs.req;

import android.content.Context;

import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.lbs.proto.PGetPINCode;
import com.yy.sdk.lbs.proto.PGetPINCodeRes;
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
import java.util.Locale;

public class LbsGetPin extends ResReqBase<Integer> {
    private Context mContext;
    private LbsManager mLbsManager;
    private boolean mNoSMS;
    private long mPhoneNo;
    private int mReqSeq;

    public LbsGetPin(Context context, LbsManager lbsManager, ResResultListener<Integer> listener, long phoneNo, boolean noSMS) {
        // The URIs come straight from the message classes, so they match what PGetPINCode and
        // PGetPINCodeRes declare.
        super(lbsManager, PGetPINCode.URI, PGetPINCodeRes.URI, listener, true);
        this.mContext = context;
        this.mLbsManager = lbsManager;
        this.mPhoneNo = phoneNo;
        this.mNoSMS = noSMS;
        this.mReqSeq = GlobalSeq.nextSeq();
    }

    protected ByteBuffer getReqData() {
        VLDebug.logV("LbsGetPinCode.getReqData");
        PGetPINCode req = new PGetPINCode();
        req.appId = "YOUR_APP_ID";
        req.appSecret = "YOUR_APP_SECRET";
        req.telNo = this.mPhoneNo;
        // For example, a default locale language of "de" gives DE, while "es" gives EN.
        req.lang = LangUtils.fromSys(Locale.getDefault().getLanguage());
        req.reqId = this.mReqSeq;
        // The field named macAddr carries the device id obtained from DeviceId.
        req.macAddr = DeviceId.get(this.mContext).getBytes();
        // With the default uFlag of 0, the result is -32768, which is the flag alone.
        if (this.mNoSMS) {
            // Sets the top bit (UFLAG_NOT_SEND_SMS) while keeping any other flags already
            // set.
            req.uFlag |= PGetPINCode.UFLAG_NOT_SEND_SMS;
        }
        VLDebug.logV("LbsGetPinCode.doExecute, req:" + req);
        return IProtoHelper.protoToByteBuffer(this.mReqUri, req);
    }

    public int reqSeq() {
        return this.mReqSeq;
    }

    protected void handleTimeout() {
        VLDebug.logE("LbsGetPinCode.onTimeout");
        super.handleTimeout();
        this.mLbsManager.disconnect();
    }

    protected boolean handleData(int uri, ByteBuffer data, boolean fragment) {
        data.order(ByteOrder.LITTLE_ENDIAN);
        if (fragment) {
            IProtoHelper.skipHeader(data);
        }
        PGetPINCodeRes res = new PGetPINCodeRes();
        try {
            res.unmarshall(data);
            // Only RES_SUCCESS carries the PIN; any other resCode goes to the listener as an error
            // code with no value.
            if (res.resCode == YYError.RES_SUCCESS) {
                VLDebug.logI("LbsGetPinCode, pin=" + res.pinCode);
                notifyResult(YYError.RES_SUCCESS, Integer.valueOf(res.pinCode));
            } else {
                VLDebug.logE("LbsGetPinCode failed, resCode:" + res.resCode);
                notifyResult(res.resCode);
            }
            // A decoded reply counts as handled even when the server refused, so that path does
            // not disconnect.
            return true;
        } catch (InvalidProtocolData e) {
            VLDebug.logE("LbsGetPinCode unmarshall failed", e);
            notifyResult(15);
            this.mLbsManager.disconnect();
            return false;
        } catch (Exception e) {
            VLDebug.logE("LbsGetPinCode parse pin failed", e);
            notifyResult(12);
            this.mLbsManager.disconnect();
            return false;
        }
    }
}
