/*
 * Logs in to the LBS server and stores the account state it returns. getReqData picks the
 * credential to send from the requested auth type: UNKNOWN and COOKIE resolve to a saved cookie or
 * a saved password. It writes the resolved type back into mAuthType so that handleData acts on the
 * type actually sent. On success handleData copies uid, cookie, timestamp, client IP and linkd
 * addresses into SDKUserData, saves it, and notifies the listener. An invalid-cookie reply clears
 * the cookie and reposts this request, while a timeout or an unreadable reply disconnects the LBS
 * link.
 */
package com.yy.sdk.lbs.req;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.lbs.proto.CImLinkdInfo;
import com.yy.sdk.lbs.proto.PCS_LoginLbs;
import com.yy.sdk.lbs.proto.PCS_LoginLbsRes;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.VerUtil;
import com.yy.sdk.req.ReqBase;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.DeviceId;
import com.yy.sdk.udata.SDKUserData;
import com.yy.sdk.udata.YYError;
import com.yy.sdk.util.NetUtils;
import com.yy.sdk.util.PhoneNumUtil;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;

public class LbsLogin extends ReqBase {
    private SDKUserData mUserData;
    private Context mContext;
    private LbsManager mLbsManager;
    /**
     * For UNKNOWN and COOKIE, getReqData overwrites this with COOKIE or PASSWD; handleData later
     * reads it to decide whether to store or clear the password MD5.
     */
    private LbsAuthType mAuthType;
    private String mUser;
    /**
     * Credential bytes for the OAUTH, PASSWD, PINCODE_RESET and PIN_CODE types; after a successful
     * PASSWD login they are turned into a String and saved as the password MD5.
     */
    private byte[] mToken;

    public LbsLogin(Context context, LbsManager lbsManager, SDKUserData userData,
            ResultListener listener, LbsAuthType authType, String user, byte[] token) {
        super(lbsManager, PCS_LoginLbs.URI, PCS_LoginLbsRes.URI, listener, false);
        mContext = context;
        mLbsManager = lbsManager;
        mUserData = userData;
        mAuthType = authType;
        mUser = user;
        mToken = token;
    }

    @Override
    protected ByteBuffer getReqData() {
        PCS_LoginLbs reqMsg = new PCS_LoginLbs();
        reqMsg.appId = "YOUR_APP_ID";
        reqMsg.appSecret = "YOUR_APP_SECRET";
        reqMsg.deviceId = DeviceId.get(mContext);
        reqMsg.sdkVersion = 16910080;
        int netType = VerUtil.utilNetTypeToClientNetType(NetUtils
                .getMyNetworkType(mContext));
        // The client version sent in userFlag is composed together with the current network type.
        reqMsg.userFlag = VerUtil.composeClientVer(netType);
        reqMsg.telphone_c = PhoneNumUtil.getActivePhone(mContext);
        reqMsg.dev_name = Build.MODEL;

        switch (mAuthType) {
        case UNKNOWN:
        case COOKIE:
            // A cookie counts only with a nonzero uid and isCookieValid(); otherwise the saved
            // name and password MD5 are sent, for example after an INVALID_COOKIE reply has nulled
            // the cookie.
            if (mUserData.uid != 0 && mUserData.isCookieValid()) {
                reqMsg.authType = LbsAuthType.COOKIE;
                reqMsg.uid = mUserData.uid;
                reqMsg.userId = mUserData.name;
                reqMsg.token = mUserData.cookie;
                mAuthType = LbsAuthType.COOKIE;
            } else {
                if (TextUtils.isEmpty(mUserData.name)
                        || TextUtils.isEmpty(mUserData.passwordMd5())) {
                    return null;
                }
                reqMsg.authType = LbsAuthType.PASSWD;
                reqMsg.userId = mUserData.name;
                reqMsg.token = mUserData.passwordMd5().getBytes();
                mAuthType = LbsAuthType.PASSWD;
            }
            break;

        case NAME_MAPPING:
        case YYUID_MAPPING:
            reqMsg.authType = mAuthType;
            reqMsg.userId = mUser;
            // The mapping types send just the user id, with no token.
            reqMsg.token = null;
            break;

        case OAUTH:
        case PASSWD:
        case PINCODE_RESET:
        case PIN_CODE:
            reqMsg.authType = mAuthType;
            reqMsg.userId = mUser;
            reqMsg.token = mToken;
            break;

        default:
            return null;
        }

        VLDebug.logD(reqMsg.toString());
        return IProtoHelper.protoToByteBuffer(mReqUri, reqMsg);
    }

    @Override
    public int reqSeq() {
        // The sequence is fixed at 1, whereas LbsRegister draws a new one from GlobalSeq.
        return 1;
    }

    @Override
    protected void handleTimeout() {
        VLDebug.logD("fail LbsGetLinkd.onTimeout");
        super.handleTimeout();
        // 断开lbs链接
        mLbsManager.disconnect();
    }

    @Override
    protected boolean handleData(int uri, ByteBuffer bs, boolean checkHeader) {
        VLDebug.logI("LbsGetLinkd->recv, uri:" + uri);
        if (checkHeader) {
            IProtoHelper.skipHeader(bs);
        }

        PCS_LoginLbsRes resp = new PCS_LoginLbsRes();
        try {
            resp.unmarshall(bs);
            VLDebug.logI(resp.toString());

            if (resp.resCode == LoginResCode.SUCCESS) {
                VLDebug.logI("==  LinkD addrs return by LBS  ==");
                for (CImLinkdInfo cii : resp.linkds) {
                    VLDebug.logI(cii.toString());
                }
                VLDebug.logI("==  LinkD addrs return by LBS  ==");

                // A uid that differs from the stored one clears all user data before the new
                // values are written, so fields from another account are not kept; a fresh config
                // with uid 0 is also cleared this way.
                if (mUserData.uid != resp.uid) {
                    VLDebug.logE("login lbs result uid is not consistent with user config. res.uid="
                            + (resp.uid & 0xFFFFFFFFL)
                            + ", config.uid=" + (mUserData.uid & 0xFFFFFFFFL));
                    mUserData.clear();
                }

                mUserData.uid = resp.uid;
                mUserData.name = resp.userId;
                mUserData.cookie = resp.cookie;
                mUserData.loginTS = resp.timestamp;
                // A negative appId is logged and the stored appId keeps its previous value.
                if (resp.appId < 0) {
                    VLDebug.logW("oops appId is negative");
                } else {
                    mUserData.appId = resp.appId;
                }
                mUserData.clientIp = resp.clientIp;
                mUserData.linkAddrs = NetUtils.convertIp(resp.linkds);

                // In the stored-password fallback, mToken holds whatever the constructor received,
                // so the password is saved again only if a non-empty token was passed in.
                if (mAuthType == LbsAuthType.PASSWD && mToken != null
                        && mToken.length > 0) {
                    mUserData.setPasswordMd5(new String(mToken));
                }

                // Data is saved before the old-password cache, access token and listener are
                // updated.
                mUserData.save();
                if (mAuthType == LbsAuthType.PINCODE_RESET
                        && !TextUtils.isEmpty(resp.last_passwd)) {
                    mLbsManager.setCachedOldPasswd(resp.last_passwd);
                }

                // status 1 marks the last login as a registration; the access token is taken from
                // last_passwd for every auth type.
                mLbsManager.setLastLoginReg(resp.status == 1);
                mLbsManager.setAccessToken(resp.last_passwd);
                notifyResult(YYError.RES_SUCCESS);
            } else if (resp.resCode == LoginResCode.INVALID_COOKIE) {
                // After the cookie is cleared, run() builds a new request; with no valid cookie it
                // falls back to the stored password, or builds nothing if none is stored. It is
                // posted so it runs after reset() has cleared this reply's handler and timeout.
                mUserData.cookie = null;
                // clear cookie
                mUserData.save();
                // wrong cookie retry login again
                ReqThread.handler().post(this);
            } else {
                // A rejected PASSWD login clears the stored password MD5; the next UNKNOWN or
                // COOKIE attempt without a valid cookie then gets null from getReqData.
                if (mAuthType == LbsAuthType.PASSWD) {
                    mUserData.setPasswordMd5(null);
                }

                VLDebug.logD("lbs login fail: " + resp.resCode);
                notifyResult(LoginResCode.toErrorCode(resp.resCode));
            }

            // Returns true for every reply that parsed, including failures and the cookie retry.
            return true;
        } catch (InvalidProtocolData e) {
            VLDebug.logD("fail to unmarshall PCS_LoginLbsRes ->InvalidProtocolData", e);
            // Each catch reports its own error code to the listener, disconnects, and falls
            // through to return false.
            notifyResult(15);
            // 断开lbs链接
            mLbsManager.disconnect();
        } catch (Exception e) {
            VLDebug.logD("fail to unmarshall PCS_LoginLbsRes ", e);
            notifyResult(12);
            // 断开lbs链接
            mLbsManager.disconnect();
        }

        return false;
    }

}
