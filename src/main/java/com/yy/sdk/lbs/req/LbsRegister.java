/*
 * Registers an account by phone number with the LBS server. getReqData encodes a re-register bit
 * and a pin-code bit into the request flag, together with the optional invite code and user-info
 * map. The sequence is drawn once in the constructor, sent as seqId and returned by reqSeq(), so a
 * resend keeps the same value. On a success reply the uid, cookie and linkd addresses are saved
 * with the phone number as the user name; on a conflict the response is handed to LbsManager. Any
 * other code goes straight to the listener.
 */
package com.yy.sdk.lbs.req;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.lbs.proto.CImLinkdInfo;
import com.yy.sdk.lbs.proto.PAppUserRegister;
import com.yy.sdk.lbs.proto.PAppUserRegisterRes;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.req.GlobalSeq;
import com.yy.sdk.req.ReqBase;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.DeviceId;
import com.yy.sdk.udata.SDKUserData;
import com.yy.sdk.udata.YYError;
import com.yy.sdk.util.NetUtils;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class LbsRegister extends ReqBase {
    private SDKUserData mUserData;
    private long mPhoneNo;
    private Context mContext;
    private LbsManager mLbsManager;
    private boolean mIsRegisterAgain;
    private String mPinCode;
    private HashMap<String, String> mUserInfos;
    private String mInviteCode;
    private int mReqSeq;

    public LbsRegister(Context context, LbsManager lbsManager,
            SDKUserData userData, long phoneNo, boolean isRegisterAgain,
            ResultListener listener) {
        // Registers without a pin code, user infos or invite code; all three are null.
        this(context, lbsManager, userData, phoneNo, isRegisterAgain, listener, null, null, null);
    }

    public LbsRegister(Context context, LbsManager lbsManager,
            SDKUserData userData, long phoneNo, boolean isRegisterAgain,
            ResultListener listener, String pinCode,
            HashMap<String, String> uinfos, String inviteCode) {
        // The URIs come from IProtoHelper's compile-time constants, not the proto classes' URI
        // fields.
        super(lbsManager, IProtoHelper.PAppUserRegisterURI, IProtoHelper.PAppUserRegisterResURI, listener, false);
        mContext = context;
        mLbsManager = lbsManager;
        mUserData = userData;
        mPhoneNo = phoneNo;
        mIsRegisterAgain = isRegisterAgain;
        mPinCode = pinCode;
        mUserInfos = uinfos;
        mInviteCode = inviteCode;
        mReqSeq = GlobalSeq.nextSeq();
    }

    @Override
    protected ByteBuffer getReqData() {
        PAppUserRegister reqMsg = new PAppUserRegister();
        reqMsg.appId = "YOUR_APP_ID";
        reqMsg.appSecret = "YOUR_APP_SECRET";
        reqMsg.dev_name = Build.MODEL;
        reqMsg.deviceId = DeviceId.get(mContext);
        reqMsg.telNo = mPhoneNo;
        reqMsg.seqId = mReqSeq;

        // Bit 0 of the flag marks a re-registration and bit 1 a pin code. For example, registering
        // again with pin "1234" gives 1 | 2 = 3.
        reqMsg.flag = mIsRegisterAgain ? 1 : 0;

        reqMsg.inviteCode = mInviteCode;
        if (!TextUtils.isEmpty(mPinCode)) {
            reqMsg.pinCode = mPinCode;
            reqMsg.flag |= 2;
        }
        // userInfos and inviteCode stay null when the short constructor is used.
        reqMsg.userInfos = mUserInfos;

        VLDebug.logV("PAppUserRegister=" + reqMsg.toString());
        return IProtoHelper.protoToByteBuffer(mReqUri, reqMsg);
    }

    @Override
    public int reqSeq() {
        return mReqSeq;
    }

    @Override
    protected void handleTimeout() {
        super.handleTimeout();
        // 断开lbs链接
        mLbsManager.disconnect();
    }

    @Override
    protected boolean handleData(int uri, ByteBuffer bs, boolean checkHeader) {
        // The buffer is set to little-endian before the header is skipped and the reply is
        // unmarshalled.
        bs.order(ByteOrder.LITTLE_ENDIAN);
        if (checkHeader) {
            IProtoHelper.skipHeader(bs);
        }
        PAppUserRegisterRes res = new PAppUserRegisterRes();
        try {
            res.unmarshall(bs);
        } catch (InvalidProtocolData e) {
            VLDebug.logE("parse PAppUserRegisterRes failed", e);
            notifyResult(15);
            // Only InvalidProtocolData is caught here, and unlike the timeout path it does not
            // disconnect.
            return false;
        }
        handleUserRegisterRes(res);
        return true;
    }

    private void handleUserRegisterRes(PAppUserRegisterRes res) {
        VLDebug.logI("handleUserRegisterRes,uid:" + (res.uid & 0xFFFFFFFFL)
                + ",resCode:" + res.resCode);
        // Any code other than success or conflict is forwarded to the listener unchanged.
        if (!(res.resCode == YYError.RES_SUCCESS || res.resCode == YYError.RES_ECONFLICT)) {
            VLDebug.logE("lbs register user fail: " + res.resCode);
            notifyResult(res.resCode);
        } else {
            VLDebug.logI("==  LinkD addrs return by LBS  ==");
            for (CImLinkdInfo cii : res.linkds) {
                VLDebug.logI(cii.toString());
            }
            VLDebug.logI("==  LinkD addrs return by LBS  ==");

            if(res.resCode == YYError.RES_SUCCESS){
                // A differing uid clears the stored user data before the new account is written.
                if (mUserData.uid != res.uid) {
                    VLDebug.logV("handleUserRegisterRes uid is not consistent with user config. res.uid="
                            + (res.uid & 0xFFFFFFFFL)
                            + ", config.uid=" + (mUserData.uid & 0xFFFFFFFFL));
                    mUserData.clear();
                }

                mUserData.uid = res.uid;
                // The user name becomes the decimal phone number, e.g. 12345 gives "12345".
                mUserData.name = String.valueOf(mPhoneNo);
                mUserData.cookie = res.cookie;
                mUserData.loginTS = res.timestamp;
                if (res.appId < 0) {
                    VLDebug.logW("oops appId is negative");
                } else {
                    mUserData.appId = res.appId;
                }
                mUserData.clientIp = res.clientIp;
                mUserData.linkAddrs = NetUtils.convertIp(res.linkds);
                mUserData.save();
                VLDebug.logW("userData after register:" + mUserData.toString());
                notifyResult(res.resCode);
            } else{
                //account conflict
                mLbsManager.setConflictRes(res);
                notifyResult(res.resCode);
            }
        }
    }
}
