/*
 * Asks the server whether this app version is current. getReqData fills PAppCheckVersion from the
 * stored uid, app id and version, plus the configured language and channel. handleData decodes
 * PAppCheckVersionRes and reports it with RES_SUCCESS. Timeouts and decode failures disconnect the
 * LbsManager.
 */
package com.yy.sdk.lbs.req;

import android.content.Context;

import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.lbs.proto.PAppCheckVersion;
import com.yy.sdk.lbs.proto.PAppCheckVersionRes;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.req.GlobalSeq;
import com.yy.sdk.req.ResReqBase;
import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.udata.ConfigUtils;
import com.yy.sdk.udata.YYError;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;

public class LbsCheckVer extends ResReqBase<PAppCheckVersionRes> {
    private int mAppId;
    private Context mContext;
    private LbsManager mLbsManager;
    private int mReqSeq;
    private int mUid;
    private int mVersionCode;
    private String mVersionName;

    public LbsCheckVer(Context context, LbsManager lbsManager, ResResultListener<PAppCheckVersionRes> listener, int uid, int appId, int versionCode, String versionName) {
        super(lbsManager, IProtoHelper.PYYCallCheckVersionURI, IProtoHelper.PYYCallCheckVersionResURI, listener, true);
        this.mContext = context;
        this.mLbsManager = lbsManager;
        this.mUid = uid;
        this.mAppId = appId;
        this.mVersionCode = versionCode;
        this.mVersionName = versionName;
        // The number is fixed at construction, so reqSeq returns the same value for the whole life
        // of this request.
        this.mReqSeq = GlobalSeq.nextSeq();
    }

    protected ByteBuffer getReqData() {
        PAppCheckVersion req = new PAppCheckVersion();
        // Language and channel are read from ConfigUtils each time getReqData runs, not captured
        // in the constructor.
        req.setLang(ConfigUtils.getLangCountry());
        req.setChannel(ConfigUtils.getChannel(this.mContext));
        req.setAppid(this.mAppId);
        req.uid = this.mUid;
        req.versionCode = this.mVersionCode;
        req.versionName = this.mVersionName;
        VLDebug.logV("req: " + req.toString());
        return IProtoHelper.protoToByteBuffer(this.mReqUri, req);
    }

    public int reqSeq() {
        return this.mReqSeq;
    }

    protected void handleTimeout() {
        VLDebug.logD("LbsCheckVer.handleTimeout");
        super.handleTimeout();
        this.mLbsManager.disconnect();
    }

    /**
     * Unlike LbsCheckPin and LbsGetPin, this method does not set the buffer's byte order, so
     * decoding uses whatever order data already has.
     */
    protected boolean handleData(int uri, ByteBuffer data, boolean fragment) {
        if (fragment) {
            IProtoHelper.skipHeader(data);
        }
        PAppCheckVersionRes res = new PAppCheckVersionRes();
        try {
            res.unmarshall(data);
            VLDebug.logD(res.toString());
            // The response is not examined here beyond decoding; the listener receives it whole.
            notifyResult(YYError.RES_SUCCESS, res);
            return true;
        } catch (InvalidProtocolData e) {
            VLDebug.logE("LbsCheckVer fail InvalidProtocolData", e);
            // These are the same codes as the other LBS requests use: 15 for InvalidProtocolData
            // and 12 for any other exception, each followed by a disconnect.
            notifyResult(15);
            this.mLbsManager.disconnect();
            return false;
        } catch (Exception e) {
            VLDebug.logE("LbsCheckVer fail ", e);
            notifyResult(12);
            this.mLbsManager.disconnect();
            return false;
        }
    }
}
