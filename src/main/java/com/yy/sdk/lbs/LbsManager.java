/*
 * Sends login, registration, PIN and version-check requests over an LBS link, and implements
 * DataSource by passing sends and URI handler registration straight to LbsLinkManager. Each
 * request method builds a ReqBase operation. If the link is up, the operation is posted to the
 * request-thread handler. If not, it is queued in mPendingOps, with at most one queued per
 * operation class, and a selectFastestLink call is posted. The link manager reports the outcome
 * through onLbsLinkConnect, which either posts the queued operations or times them out. Every
 * request also restarts a two-minute idle timer that clears the links, and the class holds
 * conflict login info, a cached old password, a last-login flag and an access token between calls.
 */
package com.yy.sdk.lbs;

import android.content.Context;
import android.os.Handler;

import com.yy.sdk.lbs.proto.PAppCheckVersionRes;
import com.yy.sdk.lbs.proto.PAppUserRegisterRes;
import com.yy.sdk.lbs.proto.PCheckPINCodeRes;
import com.yy.sdk.lbs.proto.PLoginInfo;
import com.yy.sdk.lbs.req.LbsAuthType;
import com.yy.sdk.lbs.req.LbsCheckPin;
import com.yy.sdk.lbs.req.LbsCheckVer;
import com.yy.sdk.lbs.req.LbsGetPin;
import com.yy.sdk.lbs.req.LbsLogin;
import com.yy.sdk.lbs.req.LbsRegister;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.req.ReqBase;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.SDKUserData;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * All LBS operations runs in Req-Thread
 */
public class LbsManager implements LbsLinkManager.OnLbsLinkConnectListener, DataSource {
    private Context mContext;
    private LbsLinkManager mLinkManager;
    /**
     * Every operation and link-selection call is posted through this handler, so it runs on the
     * request thread instead of the caller's thread.
     */
    private Handler mHandler = ReqThread.handler();
    private ArrayList<ReqBase> mPendingOps = new ArrayList<ReqBase>();
    /**
     * The delay is in milliseconds: 120000 ms is 120 s, which is 2 minutes.
     */
    private static final int DISCONNECT_TIMEOUT = 120000; // 2min

    /**
     * Runs on mHandler once DISCONNECT_TIMEOUT passes with no new request, because every request
     * method reschedules it first.
     */
    private Runnable mDisconnectTask = new Runnable() {
        @Override
        public void run() {
            VLDebug.logD("mDisconnectTask run()");
            disconnect();
        }
    };

    /**
     * These atomic holders make a value set on one thread visible to a get on another without
     * extra locking.
     */
    private AtomicReference<PLoginInfo> mConflictLoginInfo = new AtomicReference<PLoginInfo>();
    private AtomicReference<String> mCachedOldPasswd = new AtomicReference<String>();
    private AtomicBoolean mIsLastLoginReg = new AtomicBoolean(false);

    private SDKUserData mUserData;

    private String mAccessToken = "";

    public LbsManager(Context context, SDKUserData userData) {
        mContext = context;
        mUserData = userData;
        mLinkManager = new LbsLinkManager(mContext, this);
    }

    public void selectLbs(int idx) {
        mLinkManager.selectLbs(idx);
    }

    /**
     * Clears the links and cancels any scheduled idle disconnect, so a manual disconnect is not
     * followed by a second, redundant one.
     */
    public void disconnect() {
        VLDebug.logD("disconnect");
        mLinkManager.clearLinks();
        stopDisconnectTimeout();
    }

    /**
     * Removing the task before reposting keeps at most one disconnect scheduled. For example,
     * requests at t=0 s and t=60 s give a disconnect at t=180 s, not at t=120 s.
     */
    private void restartDisconnectTimeout() {
        VLDebug.logV("restartDisconnectTimeout");
        mHandler.removeCallbacks(mDisconnectTask);
        mHandler.postDelayed(mDisconnectTask, DISCONNECT_TIMEOUT);
    }

    private void stopDisconnectTimeout() {
        VLDebug.logV("stopDisconnectTimeout");
        mHandler.removeCallbacks(mDisconnectTask);
    }

    public boolean isConnecting() {
        return mLinkManager.isConnecting();
    }

    @Override
    public boolean isConnected() {
        return mLinkManager.isConnected();
    }

    @Override
    public boolean send(ByteBuffer data) {
        return mLinkManager.send(data);
    }

    @Override
    public boolean ensureSend(ByteBuffer data, int resUri) {
        return mLinkManager.ensureSend(data, resUri);
    }

    @Override
    public void regUriHandler(int uri, UriDataHandler handler) {
        mLinkManager.regUriHandler(uri, handler);
    }

    @Override
    public void unregUriHandler(int uri, UriDataHandler handler) {
        mLinkManager.unregUriHandler(uri, handler);
    }

    @Override
    public void regWrapUriHandler(int uri, WrapUriDataHandler handler) {
        mLinkManager.regWrapUriHandler(uri, handler);
    }

    @Override
    public void unregWrapUriHandler(int uri, WrapUriDataHandler handler) {
        mLinkManager.unregWrapUriHandler(uri, handler);
    }

    @Override
    public void onLbsLinkConnect(boolean isConnected) {
        VLDebug.logI("onLbsLinkConnect: " + isConnected);

        // The queue is copied and cleared while the lock is held, and the operations are
        // dispatched after it is released. Requests that arrive during dispatch go into the fresh,
        // empty list and wait for the next connect result.
        ArrayList<ReqBase> tmp = new ArrayList<ReqBase>();
        synchronized (mPendingOps) {
            // With nothing queued this returns at once, whether the link came up or failed.
            if (mPendingOps.isEmpty())
                return;
            tmp.addAll(mPendingOps);
            mPendingOps.clear();
        }
        if (isConnected) {
            for (ReqBase op : tmp) {
                // On success, each queued operation is posted instead of being run inline, so it
                // still executes on the request thread.
                mHandler.post(op);
            }
        } else {
            for (ReqBase op : tmp) {
                // On failure, each queued operation gets onTimeout called directly, here on the
                // thread that delivered onLbsLinkConnect, and it is not retried.
                op.onTimeout();
            }
        }
    }

    /**
     * Returns true when the operation was posted or queued. Returns false only when the link is
     * down and an LbsGetPin is already queued; the new listener is then never called. The idle
     * timer is restarted even in that rejected case.
     */
    public boolean getPin(final long phone, boolean noSMS, ResResultListener<Integer> listener) {
        VLDebug.logV("getPin for phone:" + phone);

        boolean ret = true;
        restartDisconnectTimeout();
        LbsGetPin op = new LbsGetPin(mContext, this, listener, phone, noSMS);
        if (isConnected()) {
            mHandler.post(op);
        } else {
            synchronized (mPendingOps) {
                for (ReqBase o : mPendingOps) {
                    if (o instanceof LbsGetPin) {
                        VLDebug.logW("getPin:the same request is pending - ignore");
                        return false;
                    }
                }
                mPendingOps.add(op);
            }
            // Link selection is requested only on the disconnected path, and its result comes back
            // through onLbsLinkConnect, which releases the queued operation.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLinkManager.selectFastestLink();
                }
            });
        }

        return ret;
    }

    public boolean checkPin(final long phone, final int pin, ResResultListener<PCheckPINCodeRes> listener) {
        VLDebug.logV("checkPin:" + phone);

        boolean ret = true;
        restartDisconnectTimeout();
        // The int PIN is narrowed to 16 bits, so a value above 32767 changes. For example, 70000
        // becomes 4464, since 70000 minus 65536 is 4464.
        LbsCheckPin op = new LbsCheckPin(mContext, this, listener, phone, (short) pin);
        if (isConnected()) {
            mHandler.post(op);
        } else {
            synchronized (mPendingOps) {
                for (ReqBase o : mPendingOps) {
                    if (o instanceof LbsCheckPin) {
                        VLDebug.logW("checkPin:the same request is pending - ignore");
                        return false;
                    }
                }
                mPendingOps.add(op);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLinkManager.selectFastestLink();
                }
            });
        }

        return ret;
    }

    public boolean loginWithAll(ResultListener listener) {
        VLDebug.logV("loginWithCookie");

        boolean ret = true;

        restartDisconnectTimeout();
        // Uses auth type UNKNOWN with null name and credential. Whatever the login needs here must
        // come from mUserData inside LbsLogin.
        LbsLogin op = new LbsLogin(mContext, this, mUserData, listener, LbsAuthType.UNKNOWN, null, null);
        if (isConnected()) {
            mHandler.post(op);
        } else {
            synchronized (mPendingOps) {
                for (ReqBase o : mPendingOps) {
                    // The duplicate check matches any queued LbsLogin, whatever its auth type. A
                    // queued password, PIN, OAuth or all-info login therefore rejects every other
                    // login method until the link reports.
                    if (o instanceof LbsLogin) {
                        VLDebug.logW("requestLinkd: the same request is pending - ignore.");
                        return false;
                    }
                }
                mPendingOps.add(op);
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLinkManager.selectFastestLink();
                }
            });
        }
        return ret;
    }

    public boolean loginWithPin(long phone, byte[] pin, ResultListener listener, boolean resetPasswd) {
        VLDebug.logV("loginWithPin");

        boolean ret = true;
        restartDisconnectTimeout();
        LbsAuthType authType;
        // resetPasswd picks PINCODE_RESET over PIN_CODE; the PIN bytes are passed through
        // unchanged either way.
        if (resetPasswd) {
            authType = LbsAuthType.PINCODE_RESET;
        } else {
            authType = LbsAuthType.PIN_CODE;
        }
        // The phone number is sent as its decimal text, so 12345 becomes "12345".
        LbsLogin op = new LbsLogin(mContext, this, mUserData, listener, authType, String
                .valueOf(phone), pin);
        if (isConnected()) {
            mHandler.post(op);
        } else {
            synchronized (mPendingOps) {
                for (ReqBase o : mPendingOps) {
                    if (o instanceof LbsLogin) {
                        VLDebug.logW("login: the same request is pending - ignore");
                        return false;
                    }
                }
                mPendingOps.add(op);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLinkManager.selectFastestLink();
                }
            });
        }
        return ret;
    }

    public boolean loginWithPassword(final String name, final String passwd, ResultListener listener) {
        VLDebug.logV("loginWithPassword:" + name);

        boolean ret = true;
        restartDisconnectTimeout();
        // getBytes uses the platform default charset, and a null passwd throws
        // NullPointerException here, before anything is posted or queued.
        LbsLogin op = new LbsLogin(mContext, this, mUserData, listener, LbsAuthType.PASSWD, name,
                passwd.getBytes());
        if (isConnected()) {
            mHandler.post(op);
        } else {
            synchronized (mPendingOps) {
                for (ReqBase o : mPendingOps) {
                    if (o instanceof LbsLogin) {
                        VLDebug.logW("loginWithPassword:the same request is pending - ignore");
                        return false;
                    }
                }
                mPendingOps.add(op);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLinkManager.selectFastestLink();
                }
            });
        }
        return ret;
    }

    public boolean loginWithOAuthToken(String openId, String token, ResultListener listener) {
        VLDebug.logV("loginWithOAuthToken");

        boolean ret = true;
        restartDisconnectTimeout();
        // As with the password, a null token fails on getBytes before the operation is created.
        LbsLogin op = new LbsLogin(mContext, this, mUserData, listener, LbsAuthType.OAUTH, openId,
                token.getBytes());
        if (isConnected()) {
            mHandler.post(op);
        } else {
            synchronized (mPendingOps) {
                for (ReqBase o : mPendingOps) {
                    if (o instanceof LbsLogin) {
                        VLDebug.logW("loginWithOAuthToken:the same request is pending - ignore");
                        return false;
                    }
                }
                mPendingOps.add(op);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLinkManager.selectFastestLink();
                }
            });
        }
        return ret;
    }

    public boolean registerPhone(final long phone, final boolean registerAgain,
                                 HashMap<String, String> userInfos, ResultListener listener) {
        VLDebug.logV("registerPhone:" + phone + ",registerAgain:" + registerAgain);

        boolean ret = true;
        restartDisconnectTimeout();
        // Passing null for the PIN and the invite code is the only difference from
        // registerWithPin, which builds the same LbsRegister with both values filled in.
        LbsRegister op = new LbsRegister(mContext, this, mUserData, phone, registerAgain, listener, null,
                userInfos, null);
        if (isConnected()) {
            mHandler.post(op);
        } else {
            synchronized (mPendingOps) {
                // At most one LbsRegister waits for a connection.
                for (ReqBase o : mPendingOps) {
                    if (o instanceof LbsRegister) {
                        VLDebug.logW("registerPhone:the same request is pending -ignore");
                        return false;
                    }
                }
                mPendingOps.add(op);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLinkManager.selectFastestLink();
                }
            });
        }

        return ret;
    }

    public boolean registerWithPin(final long phone, final boolean registerAgain, final String pin,
                                   HashMap<String, String> userInfos, String inviteCode, ResultListener listener) {
        VLDebug.logV("registerWithPinCode:" + phone + ",registerAgain:" + registerAgain);

        boolean ret = true;
        restartDisconnectTimeout();
        LbsRegister op = new LbsRegister(mContext, this, mUserData, phone, registerAgain, listener, pin,
                userInfos, inviteCode);
        if (isConnected()) {
            mHandler.post(op);
        } else {
            synchronized (mPendingOps) {
                // The check uses the same LbsRegister class as registerPhone, so a queued phone
                // registration also blocks a PIN registration, and the reverse.
                for (ReqBase o : mPendingOps) {
                    if (o instanceof LbsRegister) {
                        VLDebug.logW("registerWithPinCode:the same request is pending - ignore");
                        return false;
                    }
                }
                mPendingOps.add(op);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLinkManager.selectFastestLink();
                }
            });
        }

        return ret;
    }

    public boolean checkVersion(int uid, int versionCode, String versionName,
                                ResResultListener<PAppCheckVersionRes> listener) {
        VLDebug.logV("checkVersion");

        restartDisconnectTimeout();
        boolean ret = true;
        // The app id comes from mUserData instead of from the caller. The caller's uid is sent as
        // given.
        LbsCheckVer op = new LbsCheckVer(mContext, this, listener, uid, mUserData.appId, versionCode,
                versionName);
        // As in the other requests, this pending-list access is inside synchronized
        // (mPendingOps).
        if (!isConnected()) {
            synchronized (mPendingOps) {
            // This request records a duplicate in a flag instead of returning early. On a
            // duplicate it drops the new operation, returns false, and posts no link selection.
            boolean exist = false;
            for (ReqBase o : mPendingOps) {
                if (o instanceof LbsCheckVer) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                mPendingOps.add(op);
                // Here link selection is posted while the pending-list lock is still held; the
                // other requests post it after releasing the lock.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLinkManager.selectFastestLink();
                    }
                });
            } else {
                ret = false;
            }
            }

        } else {
            mHandler.post(op);
        }

        return ret;
    }

    /**
     * Copies the login fields of a register response into a new PLoginInfo and replaces any stored
     * conflict info, so only the latest conflict is kept.
     */
    public void setConflictRes(PAppUserRegisterRes res) {
        PLoginInfo li = new PLoginInfo();
        li.uid = res.uid;
        li.cookie = res.cookie;
        li.timestamp = res.timestamp;
        li.appId = res.appId;
        li.clientIp = res.clientIp;
        li.linkds = res.linkds;
        li.last_dev = res.last_dev;

        mConflictLoginInfo.set(li);
    }

    /**
     * After this call getConflictLoginInfo returns null until setConflictRes or
     * setConflictLoginInfo stores a value again.
     */
    public void clearConflictLoginInfo() {
        mConflictLoginInfo.set(null);
    }

    public void setConflictLoginInfo(PLoginInfo info) {
        mConflictLoginInfo.set(info);
    }

    public PLoginInfo getConflictLoginInfo() {
        return mConflictLoginInfo.get();
    }

    public String getCachedOldPasswd() {
        VLDebug.logI("getCachedOldPasswd");

        return mCachedOldPasswd.get();
    }

    /**
     * Stores the value as given, null included. getCachedOldPasswd returns the last value set, or
     * null if none was ever set.
     */
    public void setCachedOldPasswd(String passwd) {
        VLDebug.logI("setCachedOldPasswd");

        mCachedOldPasswd.set(passwd);
    }

    /**
     * The flag starts false and keeps only the most recent value set through this method.
     */
    public void setLastLoginReg(boolean regOrLogin) {
        VLDebug.logI("setLastLoginReg:" + regOrLogin);

        mIsLastLoginReg.set(regOrLogin);
    }

    public boolean isLastLoginReg() {
        return mIsLastLoginReg.get();
    }

    /**
     * Stored as given, with no check, so getAccessToken returns exactly what was last passed here.
     */
    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
