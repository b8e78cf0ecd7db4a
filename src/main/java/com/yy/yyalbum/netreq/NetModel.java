/*
 * Tracks the user's login state (logged out, logged in offline, logged in online) from linkd
 * connection and kick-off events, and sends every linkd request through the request thread. Linkd
 * callbacks drive doLogined, doOnline, doOffline and doLogout, which update mLoginST, open or
 * close the per-user database and broadcast state messages; holdLoginSTNoti can queue some of
 * those messages until release. logout chains offline then logout, each step waiting on
 * asynchronous receivers or a timeout. Requests stay in mReqs until their result arrives, so
 * cancelAllReqs can fail them all, and server pushes are decoded and handed to per-uri
 * NetNotifyListeners.
 */
package com.yy.yyalbum.netreq;

import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.SparseArray;

import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.req.ResReqBase;
import com.yy.sdk.req.ResResultListener;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.SDKUserData;
import com.yy.sdk.udata.YYError;
import com.yy.yyalbum.YYAlbumBaseModel;
import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.YYAlbumDBConfig;
import com.yy.yyalbum.proto.TypeProvider;
import com.yy.yyalbum.proto.YYMash;
import com.yy.yyalbum.proto.cmn.PReqBase;
import com.yy.yyalbum.proto.cmn.PRespBase;
import com.yy.yyalbum.sns.bind.SNS;
import com.yy.yyalbum.sns.bind.SNSType;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLBlock;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLMessageManager;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTaskScheduler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

public class NetModel extends YYAlbumBaseModel implements LinkdManager.LinkdConnStatListener, LinkdManager.OnLinkdEventListener, UriDataHandler {
    /**
     * Called for each registered listener after onLinkdKickOff has scheduled the logout.
     */
    public static interface OnUserKickedOffListener {
        boolean onUserKickedOff();
    }
    /**
     * Values of mLoginST: OFFLINE is set after login or after doOffline disconnects linkd; ONLINE
     * is set when linkd reports status 2.
     */
    public static final int ST_LOGOUT = 0;
    public static final int ST_LOGIN_OFFLINE = 1;
    public static final int ST_LOGIN_ONLINE = 2;
    /**
     * Notification ids queued while held; guarded by synchronizing on the list itself, and kept
     * free of duplicates by pendLoginSTNoti.
     */
    private ArrayList<Integer> mPendingLoginSTNoti = new ArrayList<Integer>();
    /**
     * When true, pendLoginSTNoti queues logined and online notifications instead of letting
     * callers broadcast them.
     */
    private boolean mIsLoginSTNotifyHold;
    private int mLoginST = ST_LOGOUT;
    /**
     * Guarded by synchronizing on the set; the iteration in notifyUserKickedOff holds the same
     * lock.
     */
    private HashSet<OnUserKickedOffListener> mListeners = new HashSet<OnUserKickedOffListener>();
    /**
     * Every request built here is posted to this handler, and cancelAllReqs drops any still
     * waiting in its queue.
     */
    private Handler mReqHandler = ReqThread.handler();
    private LbsManager mLbs;

    private SDKUserData mUserData;
    private LinkdManager mLinkd;
    /**
     * Per-user database, opened once a nonzero uid is known, then closed and nulled in logoutDone.
     */
    private SQLiteDatabase mDatabase;
 	private AsyncOpMgr mAsyncOpMgr;
	/**
	 * Built around mAsyncOpMgr; doOnline runs it before sending online notifications.
	 */
	private AsyncOpTask mAsyncOpTask;

    @Override
    protected void onCreate() {
        super.onCreate();
        mUserData = new SDKUserData(app());
        mLbs = new LbsManager(app(), mUserData);
        mLinkd = new LinkdManager(app(), mUserData, mLbs);
        mLinkd.addConnStatListener(this);
        mLinkd.setEventListener(this);
        mAsyncOpMgr = new AsyncOpMgr();
        mAsyncOpTask = new AsyncOpTask(mAsyncOpMgr);
    }

    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();

        // Restores the logged-in state from stored login info before linkd connects, so loginST()
        // is OFFLINE and the user database is open early.
        if (mUserData.hasValidLoginInfo()) {
            VLDebug.logI("onAfterCreate logined");
            doLogined();
        }

        // The outcome is only logged here; state changes are handled in onLinkdConnStat.
        mLinkd.connect(false, new ResultListener() {
            @Override
            public void onOpSuccess() {
                VLDebug.logI("init conn linkd suc");
            }

            @Override
            public void onOpFailed(int reason) {
                VLDebug.logI("init conn linkd fail:" + reason);
            }
        });
    }

    public SDKUserData sdkUserData() {
        return mUserData;
    }

    public LbsManager lbs() {
        return mLbs;
    }

    public LinkdManager linkd() {
        return mLinkd;
    }

    public SQLiteDatabase getUserDatabase() {
        // The database may be null only while logged out; in any other state a null database trips
        // the assertion.
        if(mLoginST != ST_LOGOUT) {
            VLDebug.Assert(mDatabase != null, "mLoginST="+mLoginST);
        }
        return mDatabase;
    }

    public void holdLoginSTNoti() {
        mIsLoginSTNotifyHold = true;
    }

    public void releaseLoginSTNoti() {
        // The flag is cleared before replaying, so notifications produced during the replay
        // broadcast directly instead of being queued again.
        mIsLoginSTNotifyHold = false;
        handlePendingLoginSTNoti();
    }

    // Notification ids: 1 logined, 2 offline, 3 logout, 4 online.
    // Returns true only when the notification was queued for later.
    private boolean pendLoginSTNoti(int noti) {
        // When not held, false is returned for every id, so the caller broadcasts at once.
        if(mIsLoginSTNotifyHold) {
            // Logout and offline are never queued: logout drops everything pending, offline drops
            // a pending online, and both return false so the caller broadcasts immediately.
            if (noti == 3) {
                synchronized (mPendingLoginSTNoti) {
                    mPendingLoginSTNoti.clear();
                }
            } else if (noti == 2) {
                // Boxing to Integer makes remove(Object) remove the value 4 rather than the
                // element at index 4.
                Integer online = 4;
                synchronized (mPendingLoginSTNoti) {
                    mPendingLoginSTNoti.remove(online);
                }
            } else {
                // A new online replaces a queued offline; the contains check keeps one entry per
                // id, so logined then online twice queues [1, 4].
                if (noti == 4) {
                    Integer offline = 2;
                    synchronized (mPendingLoginSTNoti) {
                        mPendingLoginSTNoti.remove(offline);
                    }
                }

                Integer notiObj = noti;
                synchronized (mPendingLoginSTNoti) {
                    if(!mPendingLoginSTNoti.contains(notiObj)) {
                        mPendingLoginSTNoti.add(notiObj);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private void handlePendingLoginSTNoti() {
        // Snapshot and clear under the lock, then broadcast outside it, so the lock is not held
        // while message receivers run.
        ArrayList<Integer> tmp = new ArrayList<Integer>();
        synchronized (mPendingLoginSTNoti) {
            if(mPendingLoginSTNoti.isEmpty()) {
                return;
            }

            tmp.addAll(mPendingLoginSTNoti);
            mPendingLoginSTNoti.clear();
        }

        // Replays in queue order; any id other than 1 to 4 trips the assertion.
        for(Integer noti : tmp) {
            if(noti == 1) {
                VLDebug.logI("handlePendingLoginSTNoti logined");
                broadcastMessage(YYAlbumConstants.MSG_LOGIN_ST_LOGINED, null, null);
                continue;
            }
            if(noti == 4) {
                VLDebug.logI("handlePendingLoginSTNoti onlined");
                broadcastMessage(YYAlbumConstants.MSG_LOGIN_ST_ONLINED, null, null);
                continue;
            }
            if(noti == 2) {
                    VLDebug.logI("handlePendingLoginSTNoti offline");
                    broadcastMessage(YYAlbumConstants.MSG_LOGIN_ST_OFFLINED, null, null);
                continue;
            }
            if(noti == 3) {
                    VLDebug.logI("handlePendingLoginSTNoti logout");
                    broadcastMessage(YYAlbumConstants.MSG_LOGIN_ST_LGOUTED, null, null);
                continue;
            }

            VLDebug.Assert(false);
        }
    }

    public int loginST() {
        return mLoginST;
    }

    @Override
    public void onLinkdConnStat(int stat) {
        VLDebug.logI("onLinkdConnStat:" + stat);
        // Status 2 moves to online; status 0 becomes offline when stored login info is valid and a
        // full logout otherwise; other statuses are only logged.
        if (stat == 2) {
            VLDebug.logI("onLinkdConnStat online");
            doOnline();
        }
        else if (stat == 0) {
            if(mUserData.hasValidLoginInfo()) {
                VLDebug.logI("onLinkdConnStat offline");
                doOffline(null);
            }
            else {
                VLDebug.logI("onLinkdConnStat logout");
                logout(null);
            }
        }
    }

    public void addOnUserKickedOffListener(OnUserKickedOffListener l) {
        synchronized(mListeners) {
            mListeners.add(l);
        }
    }

    public void removeOnUserKickedOffListener(OnUserKickedOffListener l) {
        synchronized(mListeners) {
            mListeners.remove(l);
        }
    }

    private void notifyUserKickedOff() {
        // Listeners run later as a scheduled block, not inside the linkd callback; a canceled
        // block notifies nobody.
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    if (!canceled) {
                        synchronized(mListeners) {
                            for(OnUserKickedOffListener l : mListeners) {
                                l.onUserKickedOff();
                            }
                        }
                    }
                }
            });
    }

    @Override
    public void onLinkdKickOff() {
        VLDebug.logI("onLinkdKickOff");
        // Both steps are scheduled, with logout's block scheduled before the listeners' block.
        logout(null);
        notifyUserKickedOff();
    }

    private void doLogined() {
        // Only acts from logout: a second call while logged in changes nothing and sends no
        // message.
        if(mLoginST == ST_LOGIN_OFFLINE || mLoginST == ST_LOGIN_ONLINE) {
            return;
        }

        VLDebug.logI("doLogined");
        mLoginST = ST_LOGIN_OFFLINE;
        if(mUserData.uid != 0) {
            if (mDatabase == null) {
                // The mask gives the low 32 bits as a non-negative long, so the database name is
                // the unsigned uid; a uid with all 32 bits set opens database 4294967295.
                mDatabase = app().getDBManager().openDatabase(String.valueOf(mUserData.uid&0xFFffFFffL), new YYAlbumDBConfig());
            }
        }

        if (!pendLoginSTNoti(1)) {
            broadcastMessage(YYAlbumConstants.MSG_LOGIN_ST_LOGINED, null, null);
        }
    }

    private void doOnline() {
        // Opened before the state check, so a uid that was 0 at login still gets its database on a
        // later online event.
        if(mUserData.uid != 0 && mDatabase == null){
            mDatabase = app().getDBManager().openDatabase(String.valueOf(mUserData.uid&0xFFffFFffL), new YYAlbumDBConfig());
        }

        if(mLoginST == ST_LOGIN_ONLINE) {
            return;
        }

        VLDebug.logI("doOnline");
        // Captured so the delayed callback knows whether login was skipped; coming from LOGOUT it
        // sends ids 1 then 4, from OFFLINE only 4.
        final int oldST = mLoginST;
        mLoginST = ST_LOGIN_ONLINE;

        // Notifications wait until mAsyncOpTask reports back; succeed is not checked, so they are
        // sent either way.
        mAsyncOpTask.requestRun(null, new VLResHandler(2) {
            @Override
            protected void handler(boolean succeed) {
                if (oldST == ST_LOGOUT) {
                    if (!pendLoginSTNoti(1)) {
                        broadcastMessage(YYAlbumConstants.MSG_LOGIN_ST_LOGINED, null, null);
                    }
                }

                if (!pendLoginSTNoti(4)) {
                    broadcastMessage(YYAlbumConstants.MSG_LOGIN_ST_ONLINED, null, null);
                }
            }
        });
    }

    private boolean doOffline(final VLResHandler offlineHandler) {
        // Returns false without calling offlineHandler when nothing changes; logout relies on this
        // to call doLogout itself.
        if(mLoginST == ST_LOGIN_OFFLINE || mLoginST == ST_LOGOUT) {
            return false;
        }

        VLDebug.logI("doOffline");
        // State is set and both connections are told to disconnect before any receiver hears of
        // it.
        mLoginST = ST_LOGIN_OFFLINE;
        mLinkd.disconnect();
        mLbs.disconnect();

        // pendLoginSTNoti(2) returns false in every case, so this branch runs and the method
        // returns true.
        if (!pendLoginSTNoti(2)) {
            // Finishes the offline step if asynchronous receivers have not completed when this
            // scheduled block fires.
            final VLBlock timeoutBlock = new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    VLDebug.logI("doOffline timeout");
                    if (offlineHandler != null) {
                        offlineHandler.handlerSuccess();
                    }
                }
            };

            final VLMessageManager.VLAsynHandlers asynHandlers = new VLMessageManager.VLAsynHandlers();
            broadcastMessage(
                    YYAlbumConstants.MSG_LOGIN_ST_OFFLINED,
                    asynHandlers,
                    new VLResHandler(2) {
                @Override
                protected void handler(boolean succeed) {
                    // Runs once synchronous receivers are done; process then waits for the work
                    // receivers attached to asynHandlers before the timeout is canceled.
                    asynHandlers.process(
                            new VLResHandler(2) {
                                @Override
                                protected void handler(boolean succeed) {
                                    VLTaskScheduler.instance.cancel(timeoutBlock, false);
                                    if(offlineHandler != null) {
                                        offlineHandler.handlerSuccess();
                                    }
                                }
                            });
                    }
                });

            VLTaskScheduler.instance.schedule(8000, 2, timeoutBlock);
            return true;
        }
        return false;
    }

    private void logoutDone() {
        // Accounts recognized as SNS logins are logged out from that network and fully cleared;
        // other accounts use clearForLogout instead.
        SNSType snsType = SNS.getSNSnsType(mUserData.name);
        if(snsType != null) {
            SNS.logout(app(), snsType);
            mUserData.clear();
        }
        else {
            mUserData.clearForLogout();
        }

        mLinkd.logout();
        // Nulling the field lets doLogined or doOnline open a fresh database for the next user.
        if(mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }

        // Removes every notification this app posted, so none outlive the session.
        NotificationManager mgr = (NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancelAll();

        VLDebug.logI("logoutDone");
    }

    private boolean doLogout(final VLResHandler logoutHandler) {
        // Already logged out: the handler is still called and true returned, so the caller still
        // gets its completion.
        if(mLoginST == ST_LOGOUT) {
            if(logoutHandler != null) {
                logoutHandler.handlerSuccess();
            }
            return true;
        }

        VLDebug.logI("doLogout");
        // Set before broadcasting, so receivers, and shouldReconLinkd for requests failed by
        // cancelAllReqs, see the logged-out state.
        mLoginST = ST_LOGOUT;

        // pendLoginSTNoti(3) empties any held queue and returns false, so this branch runs.
        if(!pendLoginSTNoti(3)) {
            final VLBlock timeoutBlock = new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    VLDebug.logI("doLogout timeout");
                    logoutDone();
                    if(logoutHandler != null) {
                        logoutHandler.handlerSuccess();
                    }
                }
            };

            final VLMessageManager.VLAsynHandlers asynHandlers = new VLMessageManager.VLAsynHandlers();
            broadcastMessage(
                    YYAlbumConstants.MSG_LOGIN_ST_LGOUTED,
                    asynHandlers,
                    new VLResHandler(2) {
                        @Override
                        protected void handler(boolean succeed) {
                            // Runs after synchronous receivers; every tracked request fails with
                            // 19, and since mLoginST is already LOGOUT none of them triggers a
                            // reconnect.
                            cancelAllReqs();
                            VLDebug.logI("broadcast logout done");
                            asynHandlers.process(
                                    new VLResHandler(2) {
                                        @Override
                                        protected void handler(boolean succeed) {
                                            VLTaskScheduler.instance.cancel(timeoutBlock, false);
                                            // Session state is wiped only after asynchronous
                                            // receivers finish or the timeout block runs.
                                            logoutDone();
                                            if(logoutHandler != null) {
                                                logoutHandler.handlerSuccess();
                                            }
                                        }
                                    });
                        }
                    });

            VLTaskScheduler.instance.schedule(8000, 2, timeoutBlock);
            return true;
        }
        return false;
    }

    public void logout(final VLResHandler logoutHandler) {
        // Turned off first so the disconnect done by doOffline is not followed by a reconnect.
        mLinkd.enableReconnect(false);

        // Example: from ONLINE, doOffline returns true and doLogout runs from its handler after
        // the offline broadcast; from OFFLINE or LOGOUT, doOffline returns false and doLogout runs
        // here directly.
        VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
                @Override
                protected void process(boolean canceled) {
                    VLDebug.logI("logout offline");
                    boolean ret = doOffline(new VLResHandler(2) {
                            @Override
                            protected void handler(boolean succeed) {
                                VLDebug.logI("logout logout0");
                                doLogout(logoutHandler);
                            }
                        });

                    if(!ret) {
                        VLDebug.logI("logout logout1");
                        doLogout(logoutHandler);
                    }
                }
            });
    }

    public <T extends PRespBase> void regAsyncOp(
            int reqUri, int resUri,
            Class<T> clsT,
			AsyncOpMgr.AsyncDataHandler h) {
        // Stores the registration that asyncReqlinkd later checks with isInList and reads back
        // with getRegInfo.
        mAsyncOpMgr.regAsyncOp(reqUri, resUri, clsT, h);
	}

	public void cancelAllReqs() {
        // Drops requests posted but not yet run; those are still in mReqs and are failed below.
        mReqHandler.removeCallbacksAndMessages(null);
        VLDebug.logI("cancelAllReqs count="+mReqs.size());
        // Copied under the lock because each notifyResult override removes its request from mReqs,
        // which would break iteration over the live list.
        ArrayList<ResReqBase<?>> tmp = new ArrayList<ResReqBase<?>>();
        synchronized(mReqs) {
            tmp.addAll(mReqs);
            mReqs.clear();
        }

        for(final ResReqBase<?> base : tmp) {
            // Every caller sees failure reason 19.
            base.notifyResult(19);
        }
    }

    /**
     * Requests sent but not yet answered; every notifyResult override removes its entry under this
     * lock.
     */
    private ArrayList<ResReqBase<?>> mReqs = new ArrayList<ResReqBase<?>>();
    /**
     * Sends an already marshalled body with a caller-chosen seq; the listener receives the
     * response as a PRespBase of class clsR.
     */
    boolean reqLinkd(final int reqUri, final int seq, final byte[] data,
            final int resUri, final Class<? extends PRespBase> clsR,
            final ResResultListener<PRespBase> l) {
        // Not connected: fails at once with reason 11 and the given seq, starts a reconnect only
        // when the device has a network, and queues nothing.
        if(!mLinkd.isConnected()) {
            if(l != null) {
                l.onOpFailed(seq, 11);
            }

            if(NetworkStatUtils.isNetworkAvailable(app())) {
                mLinkd.reconnect();
            }
            return false;
        }

        // The final true is the same callback-on-main-thread flag the reqlinkd overloads pass as
        // cbInMainThread.
        ResReqBase<PRespBase> req = new ResReqBase<PRespBase>(linkd(), reqUri, resUri, l, true) {
            @Override
            protected ByteBuffer getReqData() {
                return ByteBuffer.wrap(data);
            }

            @Override
            public int reqSeq() {
                return seq;
            }

            @Override
            public void notifyResult(int reason) {
                synchronized(mReqs) {
                    mReqs.remove(this);
                }
                super.notifyResult(reason);
            }

            @Override
            public void notifyResult(int reason, PRespBase res) {
                synchronized(mReqs) {
                    mReqs.remove(this);
                }
                super.notifyResult(reason, res);
            }

            @Override
            protected boolean handleData(int uri, ByteBuffer data, boolean hasHead) {
                if(hasHead) {
                    YYMash.skipHeader(data);
                }

                PRespBase res = (PRespBase)YYMash.unmash(data, clsR);

                // A response seq of 0 or equal to this request's seq is taken as its answer; b2err
                // 0 means success, otherwise b2err becomes the failure reason; any other seq
                // returns false and leaves the request waiting.
                if(res.b1seq == 0 || res.b1seq == reqSeq()) {
                    if(res.b2err == 0) {
                        notifyResult(YYError.RES_SUCCESS, res);
                    }
                    else {
                        notifyResult(res.b2err);
                    }
                    return true;
                }
                return false;
            }
        };

        synchronized(mReqs) {
            mReqs.add(req);
        }
        mReqHandler.post(req);
        // Returns false for seq 0 even though the request was posted.
        return req.reqSeq() != 0;
	}

	public <P extends PReqBase, R extends PRespBase>
	void asyncReqlinkd(final int reqUri, final P params,
                final int resUri, Class<R> clsR,
                final ResultListener doneListener) {
        // reqUri must have been registered through regAsyncOp.
        VLDebug.Assert(mAsyncOpMgr.isInList(reqUri));
		if (!mLinkd.isConnected()) {
			// Offline: the marshalled request is stored in mAsyncOpMgr with its seq, and
			// doneListener hears success right away because the request was accepted, not
			// answered.
			mAsyncOpMgr.addReq(reqUri, params.b1seq,
                    YYMash.mash(params, reqUri),
                    resUri);
            if(doneListener !=null) {
                doneListener.onOpSuccess();
            }
            if(NetworkStatUtils.isNetworkAvailable(app())) {
			    mLinkd.reconnect();
            }
            return;
		}

		// Looked up by response uri; without a registration nothing is sent and doneListener is
		// never called.
		final AsyncOpMgr.RegItem regInfo = mAsyncOpMgr.getRegInfo(resUri);
		VLDebug.Assert(regInfo != null);
        if(regInfo == null) {
            // Logs the uri as high bits and low byte, e.g. 0x1234 prints 18|52.
            VLDebug.logE("no async handler for reqUri=" + ((reqUri&0xFFFFFF00)>>8) + "|"+(reqUri&0xFF));
            return;
        }
		// false keeps callbacks off the main thread; the answer reaches the registered handler
		// first, then doneListener.
		reqlinkd(reqUri, params, resUri, clsR, new ResResultListener<R>() {
                @Override
                public void onOpSuccess(R res) {
                    regInfo.resHandler.onAsyncData(reqUri, res);
                    if(doneListener != null) {
                        doneListener.onOpSuccess();
                    }
                }

                @Override
                public void onOpFailed(int reqSeq, int reason) {
                    VLDebug.logE("asyncReqlinkd fail reqUri="+ ((reqUri&0xFFFFFF00)>>8)+"|"+(reqUri&0xFF) + ", reason=" + reason);
                    if(doneListener != null) {
                        doneListener.onOpFailed(reason);
                    }
                }
            }, false);
	}

    private boolean shouldReconLinkd(int reason){
        // No reconnect after logout, and none for success, 0, 11, 2 or 29; any other reason, such
        // as a server b2err of 5, reconnects.
        if (mLoginST == ST_LOGOUT) {
            return false;
        }

        return (reason != YYError.RES_SUCCESS
                && reason != 0
                && reason != 11
                && reason != 2
                && reason != 29);
    }

    public <P extends PReqBase, R extends PRespBase>
    boolean reqlinkd(final int reqUri, final P params, final int resUri, Class<R> clsR,
                     ResResultListener<R> l) {
        // This overload delivers callbacks on the main thread.
        return reqlinkd(reqUri, params, resUri, clsR, l, true);
    }

	public <P extends PReqBase, R extends PRespBase>
	boolean reqlinkd(final int reqUri, final P params, final int resUri, final Class<R> clsR,
                     ResResultListener<R> l, boolean cbInMainThread) {
        // Fails with seq 0 and reason 11 when not connected; reconnects only if a network is
        // available.
        if(!mLinkd.isConnected()) {
            VLDebug.logW("reqlinkd, but linkd not connect");
            if(l!=null) {
                l.onOpFailed(0, 11);
            }
            if(NetworkStatUtils.isNetworkAvailable(app())) {
			    mLinkd.reconnect();
            }
            return false;
        }

		ResReqBase<R> req = new ResReqBase<R>(linkd(), reqUri, resUri, l, cbInMainThread) {
            @Override
            protected ByteBuffer getReqData() {
                // Marshalled from params with the base class's mReqUri each time getReqData is
                // called.
                return YYMash.mash(params, mReqUri);
            }

            @Override
            public int reqSeq() {
                return params.b1seq;
            }

            @Override
            public void notifyResult(int reason) {
                // Removed from mReqs before the listener runs; afterwards a failure may reconnect
                // per shouldReconLinkd.
                synchronized(mReqs) {
                    mReqs.remove(this);
                }

        	    super.notifyResult(reason);

        	    if (shouldReconLinkd(reason)) {
        	        mLinkd.reconnect();
        	    }
            }

            @Override
            public void notifyResult(int reason, R res) {
                synchronized(mReqs) {
                    mReqs.remove(this);
                }

                super.notifyResult(reason, res);

                if (shouldReconLinkd(reason)) {
                    mLinkd.reconnect();
                }
            }

            @Override
            protected boolean handleData(int uri, ByteBuffer data, boolean hasHead) {
                if(hasHead) {
                    YYMash.skipHeader(data);
                }

                R res = (R)YYMash.unmash(data, clsR);

                // Same seq and b2err rule as reqLinkd, but the listener receives the response
                // typed as R.
                if(res.b1seq == 0 || res.b1seq == reqSeq()) {
                    if(res.b2err == 0) {
                        notifyResult(YYError.RES_SUCCESS, res);
                    }
                    else {
                        notifyResult(res.b2err);
                    }
                    return true;
                }
                return false;
            }
        };

        synchronized(mReqs) {
            mReqs.add(req);
        }

        mReqHandler.post(req);
        // Returns false when params.b1seq is 0, though the request was still posted.
        return req.reqSeq() != 0;
	}

    /**
     * Overload for plain Marshallable protocols: no seq matching and no b2err check.
     */
    public <P extends Marshallable, R extends Marshallable>
    boolean reqlinkd(final int reqUri, final P params, final int resUri, final Class<R> clsR,
                     ResResultListener<R> l) {
        if(!mLinkd.isConnected()) {
            VLDebug.logW("reqlinkd M, but linkd not connect");
            if(l!=null) {
                l.onOpFailed(0, 11);
            }
            if(NetworkStatUtils.isNetworkAvailable(app())) {
                mLinkd.reconnect();
            }
            return false;
        }

        ResReqBase<R> req = new ResReqBase<R>(linkd(), reqUri, resUri, l, true) {
            @Override
            protected ByteBuffer getReqData() {
                return IProtoHelper.protoToByteBuffer(mReqUri, params);
            }

            @Override
            public int reqSeq() {
                // Fixed seq of 1, so this overload's posted request always counts as sent.
                return 1;
            }

            @Override
            public void notifyResult(int reason) {
                synchronized(mReqs) {
                    mReqs.remove(this);
                }

                super.notifyResult(reason);

                if (shouldReconLinkd(reason)) {
                    mLinkd.reconnect();
                }
            }

            @Override
            public void notifyResult(int reason, R res) {
                synchronized(mReqs) {
                    mReqs.remove(this);
                }

                super.notifyResult(reason, res);

                if (shouldReconLinkd(reason)) {
                    mLinkd.reconnect();
                }
            }

            @Override
            protected boolean handleData(int uri, ByteBuffer data, boolean hasHead) {
                if(hasHead) {
                    YYMash.skipHeader(data);
                }

                // Any response on resUri is taken as this request's answer; a class that cannot be
                // instantiated or data that fails unmarshall ends with reason 12.
                try {
                    R res = clsR.newInstance();
                    res.unmarshall(data);
                    notifyResult(YYError.RES_SUCCESS, res);
                    return true;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvalidProtocolData invalidProtocolData) {
                    invalidProtocolData.printStackTrace();
                }
                notifyResult(12);
                return false;
            }
        };

        synchronized(mReqs) {
            mReqs.add(req);
        }

        // Returns whether the handler accepted the post, not a seq check.
        return mReqHandler.post(req);
    }

    /**
     * One listener and one response class per uri; registering a uri again replaces both.
     */
    private SparseArray<NetNotifyListener> mNetNotifyListeners = new SparseArray<NetNotifyListener>();
    private SparseArray<Class<? extends TypeProvider>> mNetNotifyCls = new SparseArray<Class<? extends TypeProvider>>();

    public <T extends TypeProvider>
	void regNetNotifyListener(int uri, Class<T> cls, NetNotifyListener l) {
        mNetNotifyListeners.put(uri, l);
        mNetNotifyCls.put(uri, cls);
        // This model becomes linkd's data handler for the uri, so pushes arrive in onData.
        mLinkd.regUriHandler(uri, this);
	}

    public void unregNetNotifyListener(int uri) {
        mLinkd.unregUriHandler(uri, this);
        mNetNotifyCls.remove(uri);
        mNetNotifyListeners.remove(uri);
	}

    private void handleNetNotify(int uri, ByteBuffer data, boolean hasHead) {
        final NetNotifyListener l = mNetNotifyListeners.get(uri);
        if(l == null) {
            VLDebug.logW("handleNetNotify but no listener, uri="+((uri&0xFFFFFF00)>>8) + "|" +(uri&0xFF));
            return;
        }

        if(hasHead) {
            YYMash.skipHeader(data);
        }

        Class<? extends TypeProvider> clsR = mNetNotifyCls.get(uri);

        // Decoded on the calling thread; only delivery to the listener is scheduled as a block.
        final TypeProvider res = YYMash.unmash(data, clsR);
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                if(l != null) {
                    l.onRecvNetNotify(res);
                }
            }
        });
    }

    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead) {
        // Every uri registered through regNetNotifyListener is routed here.
        handleNetNotify(uri, data, hasHead);
    }
}
