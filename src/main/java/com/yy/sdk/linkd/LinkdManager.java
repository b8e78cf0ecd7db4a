/*
 * Manages the client's login connection to linkd servers: it gets server addresses from LbsManager
 * or from stored user data, connects to them one at a time over TCP, tracks a three-value
 * connection state and routes incoming packets to registered handlers. Each connect entry point
 * checks network and state, queues the caller's ResultListener and resets the address queue. It
 * then either starts an LBS login or posts doConnect to the request thread. doConnect polls the
 * next address, arms a timeout and opens a LinkdConn; success promotes it to mTcpConn, and a
 * failure with reason 10 moves on to the next address while any remain. Login results are posted
 * to the main thread and drain all queued listeners at once, while received packets, offline
 * records and wrapped packets are dispatched by uri to the handler lists callers register.
 */
package com.yy.sdk.linkd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.yy.sdk.lbs.LbsManager;
import com.yy.sdk.lbs.proto.IPInfo;
import com.yy.sdk.lbs.proto.PLoginInfo;
import com.yy.sdk.linkd.proto.OfflineMsgRec;
import com.yy.sdk.linkd.proto.PCS_WrapRequest;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.EnsureSender;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.SDKUserData;
import com.yy.sdk.udata.YYTimeouts;
import com.yy.sdk.util.DebugNotify;
import com.yy.sdk.util.NetUtils;
import com.yy.yyalbum.vl.VLDebug;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as the ConnectionMonitor for the LinkdConn objects it creates and as the DataSource handed
 * to its own EnsureSender, so connection events and outgoing packets both come back through this
 * object.
 */
public class LinkdManager implements 
	LinkdConn.ConnectionMonitor, UriDataHandler, OfflineUriDataHandler, DataSource {

	/**
	 * Receives one of the LINKD_STATE_ values, called synchronously on whichever thread ran
	 * updateConnectStat or forceRefreshConnectStat.
	 */
	public static interface LinkdConnStatListener {
		public void onLinkdConnStat(int stat);
	}

	/**
	 * Invoked only from onDisconnected, when the current connection drops with reason 18.
	 */
	public interface OnLinkdEventListener {
		public void onLinkdKickOff();
	}

	public static final int LINKD_STATE_DISCONNECT = 0;
	public static final int LINKD_STATE_CONNECTING = 1;
	public static final int LINKD_STATE_CONNECTED = 2;

	/**
	 * Minimum gap between LBS address requests made by doRequestLinkdIp; the timestamp is reset to
	 * zero when a request finishes, so only requests still in flight are throttled.
	 */
	private static final long MS_MIN_REQUEST_LINKD_INTERV = 30 * 1000;

	private Context mContext;
	private LinkdConn mTcpConn;// tcp connection to server
	/**
	 * Lock for mTcpAddrs; every read or rewrite of the queue takes it, including the ones made
	 * from LBS callbacks.
	 */
	private Object mTcpAddrGuard = new Object();
	/**
	 * Addresses in the order parseIpInfo built; doConnect polls from the head, so each one is
	 * tried at most once until the queue is refilled. Null until the first connect entry point
	 * creates it.
	 */
	private LinkedList<InetSocketAddress> mTcpAddrs;
	private SDKUserData mUserData;
	private boolean mIsForeground;
	private OfflineProcessor mOfflineProcessor;

	private EnsureSender mEnsureSender;

	/**
	 * Atomic so isConnected, isConnecting and doConnect can read the state without holding the
	 * object lock.
	 */
	private AtomicInteger mLinkdState = new AtomicInteger(LINKD_STATE_DISCONNECT);
	private HashSet<LinkdConnStatListener> mConnListeners;
	private OnLinkdEventListener mEventListener;

	/**
	 * Listeners waiting for the current login attempt; doNotifyLoginResult hands them all one
	 * result and then empties the set.
	 */
	private HashSet<ResultListener> mLoginListeners = new HashSet<ResultListener>();
	/**
	 * doConnect, retries and sends run on this request-thread handler; login results go to
	 * mMainHandler instead.
	 */
	private Handler mHandler = ReqThread.handler();
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private LbsManager mLbs;
	private Reconnector mReconnector;

	/**
	 * Network type and Wi-Fi SSID seen by the last updateNetworkInfo call; a change in either
	 * clears the cached addresses.
	 */
	private int mLastNetType = 5;
	private String mLastWifiSSID = null;

	/**
	 * A single instance is reused for every attempt: setConn records the pending connection before
	 * the task is posted, and both connect callbacks remove it, so it runs only if neither
	 * callback arrives first.
	 */
	class ConnTimeoutTask implements Runnable {

		private LinkdConn mConn;
		public void setConn(LinkdConn conn) {
			mConn = conn;
		}

		@Override
		public void run() {
			VLDebug.logW("ConnTimeoutTask.run mConn=" + mConn);
			// Reports the pending connection as lost with reason 13 through the same path as a
			// real disconnect.
			onDisconnected(mConn, 13);
		}
		
	}

	private ConnTimeoutTask mConnTimeoutTask
		= new ConnTimeoutTask();

	/**
	 * Attempt in progress, kept apart from mTcpConn until login succeeds; a newer attempt closes
	 * it with reason 19.
	 */
	private LinkdConn mConnConnecting; //connecting connection.

	/**
	 * Registers itself with OfflineProcessor for offline uri 4, so those records come back through
	 * onOfflineData and are dispatched like live packets.
	 */
	public LinkdManager(Context ctx, SDKUserData usrData, LbsManager lbs) {
		mConnListeners = new HashSet<LinkdConnStatListener>();
		mContext = ctx;
		mUserData = usrData;
		mLbs = lbs;
		mOfflineProcessor = new OfflineProcessor(this, mUserData, mContext);
		mOfflineProcessor.regOfflineUriHandler(4, this);
		mReconnector = new Reconnector(ctx, this);
		mEnsureSender = new EnsureSender(this);
	}

	public void enableReconnect(boolean enable) {
		mReconnector.enable(enable);
	}

	/**
	 * Restarts the backoff and, while disconnected, schedules an attempt; enable(true) does nothing
	 * once the reconnector is enabled, so the state is reported to it as well.
	 */
	public void reconnect() {
		mReconnector.reset();
		mReconnector.enable(true);
		mReconnector.onLinkdConnStat(mLinkdState.get());
	}

	/**
	 * Promotes a logged-in connection: any previous mTcpConn is closed with reason 9, the new one
	 * is stored only if it is TCP, then reconnect is enabled, the state becomes CONNECTED, pinging
	 * starts and offline messages are fetched.
	 */
	private synchronized void onLoginSuccess(LinkdConn conn) {
		if (conn == null) {
			return;
		}
		if (mTcpConn != null) {
			mTcpConn.close(9);
		}
		if (conn.isTcp()) {
			mTcpConn = conn;
		}

		mReconnector.enable(true);
		updateConnectStat(LINKD_STATE_CONNECTED);

		VLDebug.logI("##linkd onLoginSuccess(),state=" + mLinkdState);
		conn.startActivePing();
		mOfflineProcessor.fetchOffline();
	}

	@Override
	public synchronized void onDisconnected(LinkdConn conn, int reason) {
		VLDebug.logE("##linkd onDisconnected(), conn=" + conn + ", reason=" + reason);

		// A disconnect from a connection that is no longer current is ignored, so a stale socket
		// closing cannot knock down the active one.
		if (mTcpConn == null || conn == mTcpConn) {
			mTcpConn = null;

			updateConnectStat(LINKD_STATE_DISCONNECT);

			// Reason 29 drops the cookie and logs in again with the stored password when one
			// exists; without a password it is reported as 28 instead. For a connect attempt that
			// failed, doNotifyLoginResult does this, so it is not done twice.
			if (reason == 29 && conn != mConnConnecting) {
				mUserData.cookie = null;
				if (mUserData.encryptedPasswordMd5 != null) {
					String passwordMd5 = mUserData.passwordMd5();
					String name = mUserData.name;

					connectWithPassword(false, name, passwordMd5, new ResultListener() {
						@Override
						public void onOpSuccess() {
						}

						@Override
						public void onOpFailed(int reason) {
						}
					});
					return;
				} else {
					reason = 28;
				}
			}
			
	 		// Runs after the state change, so a kick-off listener already sees DISCONNECT.
	 		if (reason == 18 && mEventListener != null) {
				mEventListener.onLinkdKickOff();
			}
		}
	}

	/**
	 * Rebuilds mTcpAddrs from the server list; the queue must already exist, and the connect entry
	 * points create it before anything calls this. A null list leaves the queue untouched.
	 */
	private void parseIpInfo(List<IPInfo> ipInfos) {
		if (ipInfos == null)
			return;

		synchronized(mTcpAddrGuard) {
			mTcpAddrs.clear();
			ArrayList<ArrayList<InetSocketAddress>> tmpAddrs = new ArrayList<ArrayList<InetSocketAddress>>();

			for(IPInfo info: ipInfos) {
				ArrayList<InetSocketAddress> addrs = new ArrayList<InetSocketAddress>();
				tmpAddrs.add(addrs);

				int ip = info.getIP();

				//add tcp port
				for(Short port: info.getTcpPorts()) {
					try {
						int iPort = port.shortValue() & 0xFFFF;
						addrs.add(new InetSocketAddress(InetAddress.getByAddress(NetUtils.getIPArray(ip)), iPort));
					} catch (UnknownHostException e) {
						// An address that cannot be built is logged and skipped; the other ports
						// of that server are still added.
						VLDebug.logE("parse tcp addr", e);
					}
				}
			}

			// take one address per server in turn, so servers are interleaved
			while(!tmpAddrs.isEmpty()) {
				// Example: server A with ports a1, a2 and server B with b1 give a1, b1, a2; the
				// first pass takes a1 and b1 and drops B's emptied list, the second takes a2.
				Iterator<ArrayList<InetSocketAddress>> itr = tmpAddrs.iterator();
				while(itr.hasNext()) {
					ArrayList<InetSocketAddress> addrs = itr.next();
					if (addrs.isEmpty()) {
						itr.remove();
						continue;
					}

					InetSocketAddress addr = addrs.remove(0);
					VLDebug.logV("tcp addr: " + addr);
					mTcpAddrs.add(addr);

					// Dropping an emptied list here ends the outer loop once every server is used
					// up, without another full pass.
					if (addrs.isEmpty()) {
						itr.remove();
					}
				}
			}

			VLDebug.logI("##parse linkd IPs:" + mTcpAddrs);
		}
	}

	/**
	 * Only empties the queue; it stays non-null, so connect will not parse stored addresses again
	 * and asks LBS instead.
	 */
	private synchronized void clearAddrs() {
		synchronized(mTcpAddrGuard) {
			if (mTcpAddrs != null) {
				VLDebug.logD("clearAddrs cleared:" + mTcpAddrs.size());
				mTcpAddrs.clear();
			}
		}
	}

	/**
	 * Runs on the request thread and opens one attempt to the next queued address. A second call
	 * while CONNECTING returns without a result; its listener stays queued and gets the running
	 * attempt's outcome.
	 */
	private synchronized void doConnect(final boolean isManual) {
		if (mLinkdState.get() == LINKD_STATE_CONNECTED) {
			VLDebug.logE("already connected.");
			notifyLoginResult(true, 0);
			return;
		}

		if (mLinkdState.get() == LINKD_STATE_CONNECTING) {
			//重复的连接请求.
			VLDebug.logE("duplicated linkd connect request while connecting/connected: " + mLinkdState.get());
			return;
		}

		//start connect to server.
		final byte[] cookie = mUserData.cookie;
		// A missing cookie is reported as 22, which doNotifyLoginResult turns into a password
		// login when a password is stored.
		if (cookie == null || cookie.length <= 0) {
			VLDebug.logE("cannot connect without cookie.");
			notifyLoginResult(false, 22);
			return;
		}

		InetSocketAddress tcpAddr = null;
		synchronized(mTcpAddrGuard) {
			// Polling removes the address, so a later retry moves on to the next one rather than
			// repeating it.
			tcpAddr = mTcpAddrs.poll();
		}

		if (tcpAddr == null) {
			VLDebug.logE("start connecting but no addr");
			notifyLoginResult(false, 20);
			return;
		}

		updateConnectStat(LINKD_STATE_CONNECTING);
		VLDebug.logI("## linkd start connecting, state=" + mLinkdState);

		// Closing the old attempt first keeps at most one connecting socket open.
		if (mConnConnecting != null) {
			mConnConnecting.close(19);
		}
		mConnConnecting = new LinkdConn(mContext, mUserData, tcpAddr, true, this);
		VLDebug.logI("## linkd start connecting, conn=" + mConnConnecting + " ->" + tcpAddr.toString());
		VLDebug.logI("cookie length:" + cookie.length);
		mConnTimeoutTask.setConn(mConnConnecting);
		// The timeout covers the TCP connect plus three read timeouts; if it fires, onDisconnected
		// resets the state for the pending connection.
		mHandler.postDelayed(mConnTimeoutTask, YYTimeouts.TCP_CONN_TIMEOUT + YYTimeouts.IP_READ_TIMEOUT * 3);
		mConnConnecting.connect(new ResultListener() {
			@Override
			public void onOpSuccess() {
				//when succeeds, clear other connections
				mHandler.removeCallbacks(mConnTimeoutTask);
				// The pending connection is promoted before mConnConnecting is cleared, and
				// listeners are told only after the state is CONNECTED.
				onLoginSuccess(mConnConnecting);
				mConnConnecting = null;
				notifyLoginResult(true, 0);
			}

			@Override
			public void onOpFailed(int reason) {
				mHandler.removeCallbacks(mConnTimeoutTask);
				// Reported as a disconnect first so the state returns to DISCONNECT; otherwise the
				// retried doConnect would see CONNECTING and return.
				onDisconnected(mConnConnecting, reason);
				mConnConnecting = null;

				// Only reason 10 with a working network moves on to the next address; the retry is
				// posted, not called directly, so this callback finishes first.
				if (reason == 10 && NetUtils.isNetworkAvailable(mContext)) {
					boolean hasExistingAddr = false;
					synchronized(mTcpAddrGuard) {
						if (mTcpAddrs != null && !mTcpAddrs.isEmpty()) {
							hasExistingAddr = true;
						}
					}
					if (hasExistingAddr) {
						VLDebug.logI("doconnect fail with connect_fail and try next.");
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								doConnect(isManual);
							}
						});
						return;
					} else {
						VLDebug.logI("doconnect fail with connect_fail can try next but no tcpAddrs.");
					}
				}

				notifyLoginResult(false, reason);
			}
		});
	}

	/**
	 * Posts to the main thread, so listeners always get login results there and never on the
	 * caller's stack.
	 */
	private void notifyLoginResult(final boolean success, final int reason) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				doNotifyLoginResult(success, reason);
			}
		});
	}

	/**
	 * Delivers one login outcome to every queued listener, except for reasons 22 and 29, which
	 * first try a password login.
	 */
	private void doNotifyLoginResult(boolean success, int reason) {
		// When a password is stored, the cookie is dropped and connectWithPassword is started
		// without notifying anyone; the queued listeners stay queued and get that login's outcome.
		// Without a password the reason is reported as 28.
		if (reason == 22 || reason == 29) {
			mUserData.cookie = null;
			if (mUserData.encryptedPasswordMd5 != null) {
				String passwordMd5 = mUserData.passwordMd5();
				String name = mUserData.name;

				connectWithPassword(false, name, passwordMd5, new ResultListener() {
					@Override
					public void onOpSuccess() {
					}

					@Override
					public void onOpFailed(int reason) {
					}
				});
				return;
			} else {
				reason = 28;
			}
		}
		
		// Copying and clearing under the lock gives each listener exactly one result, and
		// callbacks run without the lock so they may queue a new login.
		LinkedList<ResultListener> listeners = new LinkedList<ResultListener>();
		synchronized (mLoginListeners) {
			listeners.addAll(mLoginListeners);
			mLoginListeners.clear();
		}

		for (ResultListener l: listeners) {
			if (success) {
				l.onOpSuccess();
			} else {
				l.onOpFailed(reason);
			}
		}
	}

	/**
	 * Unlike notifyLoginResult, this calls the listener at once on the caller's thread.
	 */
	private void notifyResult(ResultListener l, boolean success, int reason) {
		if (success) {
			l.onOpSuccess();
		} else {
			l.onOpFailed(reason);
		}
	}

	/**
	 * Returns false after it has already answered the listener: 2 when there is no network,
	 * success when already connected, and 5 when a connect is in progress.
	 */
	private boolean checkStatus(ResultListener l) {
		if (!NetUtils.isNetworkAvailable(mContext)) {
			VLDebug.logW("[client]login fail due to no network.");
			notifyResult(l, false, 2);
			return false;
		}
		if (isConnected()) {
			VLDebug.logI("[client]linkd is already connected.");
			notifyResult(l, true, 4);
			return false;
		}
		if (isConnecting()) {
			VLDebug.logW("[client]linkd is connecting, wait for the response.");
			notifyResult(l, false, 5);
			return false;
		}
		return true;
	}

	/**
	 * Needs either a cookie or a stored name and password; with only a password, doConnect fails
	 * with 22 and doNotifyLoginResult switches to a password login.
	 */
	public void connect(final boolean isManual, ResultListener l) { //login with existing uid&name&cookie
		VLDebug.logI("connect l=" + l);
		if (!checkStatus(l)) {
			return;
		}
		synchronized (mLoginListeners) {
			mLoginListeners.add(l);
		}

		if ((mUserData.cookie == null || mUserData.cookie.length <= 0)
				&& (TextUtils.isEmpty(mUserData.name) || mUserData.encryptedPasswordMd5 == null || mUserData.encryptedPasswordMd5.length <= 0)) {
			VLDebug.logE("cannot connect without cookie/account.");
			notifyLoginResult(false, 22);
			return;
		}

		//parse linkds' ip into mTcpAddrs
		synchronized(mTcpAddrGuard) {
			// Stored addresses are parsed only the first time; later calls reuse whatever the
			// queue still holds.
			if (mTcpAddrs == null) {
				mTcpAddrs = new LinkedList<InetSocketAddress>();
				parseIpInfo(mUserData.linkAddrs);
			}
		}
		// Called after parsing, so a network or SSID change empties the queue and forces a fresh
		// LBS request below.
		updateNetworkInfo();

		boolean hasExistingAddrs = false;
		synchronized(mTcpAddrGuard) {
			if (!mTcpAddrs.isEmpty()) {
				hasExistingAddrs = true;
			}
		}
		// An empty queue means every known address was used or cleared, so new addresses are
		// fetched from LBS before connecting.
		if (!hasExistingAddrs) {
			//获取后台.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doRequestLinkdIp(isManual);
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doConnect(isManual);
				}
			});
		}
	}

	private AtomicLong mLastRequestingLinkIpTs = new AtomicLong(0);

	/**
	 * Asks LBS for a login with new addresses and connects on success; on failure it reports the
	 * reason to the listeners and resets the state.
	 */
	private void doRequestLinkdIp(final boolean isManual) {
		VLDebug.logI("doRequestLinkdIp");
		//request now
		long now = SystemClock.uptimeMillis();
		// Example: a request at uptime 100000 ms blocks another at 120000 ms, since 20000 is under
		// 30000, until the first one finishes and resets the timestamp to 0.
		if (now - mLastRequestingLinkIpTs.get() >= MS_MIN_REQUEST_LINKD_INTERV) {
			mLastRequestingLinkIpTs.set(now);
			boolean ret = mLbs.loginWithAll(new ResultListener() {
				@Override
				public void onOpSuccess() {
					mLastRequestingLinkIpTs.set(0);
					VLDebug.logV("requestLinkdIp.onOpSuccess");

					parseIpInfo(mUserData.linkAddrs);
					doConnect(isManual);
				}

				@Override
				public void onOpFailed(int reason) {
					mLastRequestingLinkIpTs.set(0);
					VLDebug.logV("requestLinkdIp.onOpFailed:" + reason);

					notifyLoginResult(false, reason);
					updateConnectStat(LINKD_STATE_DISCONNECT);
				}
			});
			// A true return means the LBS request started; listeners are refreshed with the
			// current state, not a new one.
			if (ret) {
				forceRefreshConnectStat();
			}
		} else {
			VLDebug.logW("doRequestLinkdIp:already requesting linkd ip @" + mLastRequestingLinkIpTs.get() + ",now:" + now);
		}
	}
	
	/**
	 * Connects without a fresh LBS login, using login data that LBS kept from an earlier
	 * conflicting login when present and the stored user data otherwise.
	 */
	public void connectLinkdDirecty(final boolean isManual, final String phone, ResultListener l) {
		VLDebug.logI("connectLinkdDirectly...");
		if (!checkStatus(l)) {
			return;
		}
		synchronized (mLoginListeners) {
			mLoginListeners.add(l);
		}
		synchronized(mTcpAddrGuard) {
			if (mTcpAddrs == null) {
				mTcpAddrs = new LinkedList<InetSocketAddress>();
			} else {
				mTcpAddrs.clear();
			}
			// Resetting the timestamp lets a following doRequestLinkdIp run at once.
			mLastRequestingLinkIpTs.set(0);
		}
		updateNetworkInfo();
		
		PLoginInfo conflictLoginInfo = mLbs.getConflictLoginInfo();
		if (conflictLoginInfo != null) {
			VLDebug.logI("cached login info:" + conflictLoginInfo);
			
			// A different uid means the stored account is for someone else, so everything is
			// cleared before the new values are written.
			if (mUserData.uid != conflictLoginInfo.uid) {
				VLDebug.logV("handleUserRegisterRes uid is not consistent with user config. res.uid=" + (conflictLoginInfo.uid & ~0)
						+ ", config.uid=" + (mUserData.uid & ~0)
				);
				mUserData.clear();
			}
			mUserData.uid = conflictLoginInfo.uid;
			mUserData.name = phone;
			mUserData.cookie = conflictLoginInfo.cookie;
			mUserData.loginTS = conflictLoginInfo.timestamp;
			// A negative appId is logged and ignored, which keeps the stored one.
			if (conflictLoginInfo.appId < 0) {
				VLDebug.logW("oops appId is negative");
			} else {
				mUserData.appId = conflictLoginInfo.appId;
			}
			
			mUserData.clientIp = conflictLoginInfo.clientIp;
			mUserData.linkAddrs = NetUtils.convertIp(conflictLoginInfo.linkds);
			
			if (!TextUtils.isEmpty(conflictLoginInfo.password)) {
				mUserData.setPasswordMd5(conflictLoginInfo.password);
			}
			
			mUserData.save();

			parseIpInfo(mUserData.linkAddrs);
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doConnect(isManual);
				}
			});
			
			// Cleared after the connect is posted, so the cached login data is applied only once.
			mLbs.clearConflictLoginInfo();
		} else {
			// Without cached login data, each of uid, name, addresses and a valid cookie is
			// required; if any is missing the call fails with 22.
			if (mUserData.uid == 0 
					|| mUserData.name == null 
					|| mUserData.linkAddrs == null 
					|| mUserData.linkAddrs.isEmpty() 
					|| !mUserData.isCookieValid()) {
				notifyLoginResult(false, 22);
				VLDebug.logE("LinkdManager->connectLinkdDirecty failed, no linkd addrs/uid/userName/cookie yet:" + mUserData);
				return;
			}
			
			parseIpInfo(mUserData.linkAddrs);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doConnect(isManual);
				}
			});
		}
	}

	/**
	 * Logs in to LBS with a phone number and PIN; as in the other LBS-based entry points, the
	 * queue is emptied first so only the addresses from this login are tried.
	 */
	public void connectWithPinCode(final boolean isManual, long phoneNo, byte[] pinCode, ResultListener l, boolean backupLogin) {
		VLDebug.logI("linkdMgr->connectWithPinCode()");
		if (!checkStatus(l)) {
			return;
		}
		synchronized (mLoginListeners) {
			mLoginListeners.add(l);
		}
		synchronized(mTcpAddrGuard) {
			if (mTcpAddrs == null) {
				mTcpAddrs = new LinkedList<InetSocketAddress>();
			} else {
				mTcpAddrs.clear();
			}
			mLastRequestingLinkIpTs.set(0);
		}
		updateNetworkInfo();

		boolean ret = mLbs.loginWithPin(phoneNo, pinCode, new ResultListener() {
			@Override
			public void onOpSuccess() {
				VLDebug.logV("login lbs.onOpSuccess");
				parseIpInfo(mUserData.linkAddrs);

				doConnect(isManual);
			}

			@Override
			public void onOpFailed(int reason) {
				VLDebug.logV("login lbs.onOpFailed:" + reason);
				notifyLoginResult(false, reason);
				updateConnectStat(LINKD_STATE_DISCONNECT);
			}
		}, backupLogin);

		if (ret) {
			forceRefreshConnectStat();
		}
	}

	public void connectWithPassword(final boolean isManual, String userName, String password, ResultListener l) {
		VLDebug.logI("connectWithPassword(),userName=" + userName + "l=" + l);
		if (!checkStatus(l)) {
			return;
		}
		synchronized (mLoginListeners) {
			mLoginListeners.add(l);
		}
		synchronized(mTcpAddrGuard) {
			if (mTcpAddrs == null) {
				mTcpAddrs = new LinkedList<InetSocketAddress>();
			} else {
				mTcpAddrs.clear();
			}
			mLastRequestingLinkIpTs.set(0);
		}
		updateNetworkInfo();

		boolean ret = mLbs.loginWithPassword(userName, password, new ResultListener() {
			@Override
			public void onOpSuccess() {
				VLDebug.logV("loginWithPassword lbs.onOpSuccess");
				parseIpInfo(mUserData.linkAddrs);

				doConnect(isManual);
			}

			@Override
			public void onOpFailed(int reason) {
				VLDebug.logV("loginWithPassword lbs.onOpFailed:" + reason);
				// Reason 23 clears the stored password, so a later 22 or 29 is reported as 28 and
				// does not retry it.
				if (reason == 23) {
					mUserData.setPasswordMd5(null);
				}
				notifyLoginResult(false, reason);
				updateConnectStat(LINKD_STATE_DISCONNECT);
			}
		});

		if (ret) {
			forceRefreshConnectStat();
		}
	}

	public void connectWithOAuthToken(final boolean isManual, String openId, String token, ResultListener l) {
		VLDebug.logI("connectWithOAuthToken(), l=" + l);
		if (!checkStatus(l)) {
			return;
		}
		synchronized (mLoginListeners) {
			mLoginListeners.add(l);
		}
		synchronized(mTcpAddrGuard) {
			if (mTcpAddrs == null) {
				mTcpAddrs = new LinkedList<InetSocketAddress>();
			} else {
				mTcpAddrs.clear();
			}
			mLastRequestingLinkIpTs.set(0);
		}
		updateNetworkInfo();

		boolean lbsRet = mLbs.loginWithOAuthToken(openId, token, new ResultListener() {
			@Override
			public void onOpSuccess() {
				VLDebug.logV("loginWithOAuthToken lbs.onOpSuccess");
				parseIpInfo(mUserData.linkAddrs);

				doConnect(isManual);
			}

			@Override
			public void onOpFailed(int reason) {
				VLDebug.logV("loginWithOAuthToken lbs.onOpFailed:" + reason);
				notifyLoginResult(false, reason);
				updateConnectStat(LINKD_STATE_DISCONNECT);
			}
		});

		if (lbsRet) {
			forceRefreshConnectStat();
		}
	}

	public void registerAndLoginWithDetectedPhone(final boolean isManual, long phoneNo, boolean backup, HashMap<String, String> uinfos, ResultListener l) {
		VLDebug.logI("connectWithPhoneNo(),phone=" + phoneNo + ",regAgain=" + backup +"l=" + l);
		if (!checkStatus(l)) {
			return;
		}
		synchronized (mLoginListeners) {
			mLoginListeners.add(l);
		}
		synchronized(mTcpAddrGuard) {
			if (mTcpAddrs == null) {
				mTcpAddrs = new LinkedList<InetSocketAddress>();
			} else {
				mTcpAddrs.clear();
			}
			mLastRequestingLinkIpTs.set(0);
		}
		updateNetworkInfo();

		boolean lbsRet = mLbs.registerPhone(phoneNo, backup, uinfos, new ResultListener() {
			@Override
			public void onOpSuccess() {
				VLDebug.logV("register user lbs.onOpSuccess");
				parseIpInfo(mUserData.linkAddrs);

				doConnect(isManual);
			}

			@Override
			public void onOpFailed(int reason) {
				VLDebug.logV("register user lbs.onOpFailed:" + reason);
				notifyLoginResult(false, reason);
				updateConnectStat(LINKD_STATE_DISCONNECT);
			}
		});

		if (lbsRet) {
			forceRefreshConnectStat();
		}
	}

	/**
	 * The PIN bytes are turned into a String with the platform default charset before they are
	 * passed to LBS.
	 */
	public void connectWithPinCodeRegister(final boolean isManual, long phoneNo, byte[] pinCode, boolean backup, HashMap<String, String> uinfos, String inviteCode, ResultListener l) {
		VLDebug.logI("connectWithPinCodeRegister(),phone=" + phoneNo + ",regAgain=" + backup +",uinfos:" + uinfos);
		if (!checkStatus(l)) {
			return;
		}
		synchronized (mLoginListeners) {
			mLoginListeners.add(l);
		}
		synchronized(mTcpAddrGuard) {
			if (mTcpAddrs == null) {
				mTcpAddrs = new LinkedList<InetSocketAddress>();
			} else {
				mTcpAddrs.clear();
			}
			mLastRequestingLinkIpTs.set(0);
		}
		updateNetworkInfo();

		boolean lbsRet = mLbs.registerWithPin(phoneNo, backup, new String(pinCode), uinfos, inviteCode, new ResultListener() {
			@Override
			public void onOpSuccess() {
				VLDebug.logV("connectWithPinCodeRegister lbs.onOpSuccess");
				parseIpInfo(mUserData.linkAddrs);

				doConnect(isManual);
			}

			@Override
			public void onOpFailed(int reason) {
				VLDebug.logV("connectWithPinCodeRegister lbs.onOpFailed:" + reason);
				notifyLoginResult(false, reason);
				updateConnectStat(LINKD_STATE_DISCONNECT);
			}
		});

		if (lbsRet) {
			forceRefreshConnectStat();
		}
	}

	public void addConnStatListener(LinkdConnStatListener l) {
		VLDebug.logD("linkdMgr->addConnStatListener:" + l);
		synchronized (mConnListeners) {
			mConnListeners.add(l);
		}
	}

	public void removeConnStatListener(LinkdConnStatListener l) {
		VLDebug.logD("linkdMgr->removeConnStatListener:" + l);
		synchronized (mConnListeners) {
			mConnListeners.remove(l);
		}
	}

	public int connectState() {
		return mLinkdState.get();
	}

	@Override
	public boolean isConnected() {
		return mLinkdState.get() == LINKD_STATE_CONNECTED;
	}
	
	public boolean isConnecting() {
		return mLinkdState.get() == LINKD_STATE_CONNECTING;
	}

	/**
	 * The state is set before listeners run, so each listener sees the new value through
	 * connectState or isConnected.
	 */
	private void updateConnectStat(int state) {
		VLDebug.logV("updateConnectStat:" + state);
		mLinkdState.set(state);
		forceRefreshConnectStat();
	}

	/**
	 * Iterates a copy and checks membership again, so a listener removed during an earlier
	 * callback is skipped; the debug notification is refreshed on every call.
	 */
	private void forceRefreshConnectStat() {
		ArrayList<LinkdConnStatListener> ls = new ArrayList<LinkdConnStatListener>();
		ls.addAll(mConnListeners);

		for(LinkdConnStatListener l: ls) {
			if (mConnListeners.contains(l)) {
				l.onLinkdConnStat(mLinkdState.get());
			}
		}
		
		DebugNotify.updateConnNotification(mContext, mUserData.uid, isConnected());
	}

	public void setEventListener(OnLinkdEventListener l) {
		mEventListener = l;
	}

	/**
	 * The state is reported as DISCONNECT first, then the pending attempt and the active
	 * connection are both closed with reason 19.
	 */
	public synchronized void disconnect() {
		VLDebug.logI("##linkd disconnect(). state:" + mLinkdState + "->" + LINKD_STATE_DISCONNECT);
		updateConnectStat(LINKD_STATE_DISCONNECT);

		if (mConnConnecting != null) {
			mConnConnecting.close(19);
			mConnConnecting = null;
		}
		if (mTcpConn != null) {
			mTcpConn.close(19);
			mTcpConn = null;
		}
	}

	/**
	 * True only means a connection existed when the call was made; the write happens later on the
	 * request thread and is skipped if the connection has gone by then.
	 */
	@Override
	public boolean send(final ByteBuffer data) {
		boolean ret = false;
		if (mTcpConn != null) {
			ret = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mTcpConn != null) {
						mTcpConn.send(data);
					}
				}
			});
		}
		return ret;
	}

	/**
	 * Posts to EnsureSender, which tracks the packet against resUri; onData clears the entry when
	 * a packet with that uri arrives.
	 */
	@Override
	public boolean ensureSend(final ByteBuffer data, final int resUri) {
		boolean ret = false;
		if (mTcpConn != null) {
			ret = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mEnsureSender.send(data, resUri);
				}
			});
		}
		return ret;
	}

	/**
	 * Wrapped packets are unwrapped and dispatched by their inner uri to the wrap handlers; all
	 * other packets go to mHandlers by their own uri. EnsureSender is told of each inner or outer
	 * uri that arrives.
	 */
	@Override
	public void onData(int uri, final ByteBuffer rawData, boolean boStatResSize) {
		if (uri == IProtoHelper.PCS_WrapRequestURI) {
			//handle wrapped message.
			IProtoHelper.skipHeader(rawData);

			PCS_WrapRequest res = new PCS_WrapRequest();
			try {
				res.unmarshall(rawData);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			VLDebug.logV("[linkdconn]recv wrapped: uri=" + res.mUri + ",size="
					+ res.mPacketData.length);
			mEnsureSender.onRes(res.mUri);

			ArrayList<WrapUriDataHandler> whList = mWrapHandlers.get(res.mUri);
			if (whList != null) {
				ArrayList<WrapUriDataHandler> hl = new ArrayList<WrapUriDataHandler>();
				hl.addAll(whList);

				for (WrapUriDataHandler h : hl) {
					if (whList.contains(h)) {
						// Each handler gets its own little-endian buffer over the inner packet, so
						// one handler's reads do not affect the next.
						h.onWrappedData(res.mUri, ByteBuffer.wrap(res.mPacketData).order(ByteOrder.LITTLE_ENDIAN));
					}
				}
			}
		} else {
			mEnsureSender.onRes(uri);
			// Handlers are registered from other threads too, so the map is read and copied under
			// its lock.
			ArrayList<UriDataHandler> hList;
			ArrayList<UriDataHandler> hl = new ArrayList<UriDataHandler>();
			synchronized (mHandlers) {
				hList = mHandlers.get(uri);
				if (hList != null) {
					hl.addAll(hList);
				}
			}
			if (hList != null) {

				// Each handler is given the buffer at the same start position, since a handler's
				// reads move it forward.
				int savePos = rawData.position();
				for (UriDataHandler h : hl) {
					if (hList.contains(h)) {
						rawData.position(savePos);
						h.onData(uri, rawData, boStatResSize);
					}
				}
			}
		}
	}

	@SuppressLint("UseSparseArrays") 
	private HashMap<Integer, ArrayList<UriDataHandler>> mHandlers = new HashMap<Integer, ArrayList<UriDataHandler>>();

	/**
	 * Registering the same handler twice for one uri has no extra effect.
	 */
	@Override
	public void regUriHandler(int uri, UriDataHandler h) {
		synchronized (mHandlers) {
			ArrayList<UriDataHandler> handlerList = mHandlers.get(uri);
			if (handlerList == null) {
				handlerList = new ArrayList<UriDataHandler>();
				mHandlers.put(uri, handlerList);
			}
			if (!handlerList.contains(h)) {
				handlerList.add(h);
			}
		}
	}

	/**
	 * Emptied lists remain in the map; onData then simply finds no handlers.
	 */
	@Override
	public void unregUriHandler(int uri, UriDataHandler h) {
		synchronized (mHandlers) {
			ArrayList<UriDataHandler> handlerList = mHandlers.get(uri);
			if (handlerList != null && handlerList.contains(h)) {
				handlerList.remove(h);
			}
		}
	}

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, ArrayList<WrapUriDataHandler>> mWrapHandlers = new HashMap<Integer, ArrayList<WrapUriDataHandler>>();

	/**
	 * Same rules as regUriHandler, but for packets that arrive wrapped.
	 */
	@Override
	public void regWrapUriHandler(int uri, WrapUriDataHandler h) {
		ArrayList<WrapUriDataHandler> handlerList = mWrapHandlers.get(uri);
		if (handlerList == null) {
			handlerList = new ArrayList<WrapUriDataHandler>();
			mWrapHandlers.put(uri, handlerList);
		}
		if (!handlerList.contains(h)) {
			handlerList.add(h);
		}
	}

	@Override
	public void unregWrapUriHandler(int uri, WrapUriDataHandler h) {
		ArrayList<WrapUriDataHandler> handlerList = mWrapHandlers.get(uri);
		if (handlerList != null && handlerList.contains(h)) {
			handlerList.remove(h);
		}
	}

	/**
	 * Offline records for this uri are passed by OfflineProcessor to the given handler instead of
	 * onData.
	 */
	public void regOfflineUriHandler(int uri, OfflineUriDataHandler h) {
		mOfflineProcessor.regOfflineUriHandler(uri, h);
	}

	/**
	 * Feeds each offline record into onData as a little-endian packet with boStatResSize false, so
	 * offline messages reach the same handlers as live ones.
	 */
	@Override
	public void onOfflineData(int uri, List<OfflineMsgRec> datas) {
		for (OfflineMsgRec data : datas) {
			// Empty records are skipped; the rest of the batch is still dispatched.
			if (data.text != null && data.text.length > 0) {
				// Only logged: 0x1234 splits into 0x12 and 0x34, while onData still gets the full
				// m_uOUri.
				int uri1 = (data.m_uOUri & 0xFFFFFF00) >> 8;
				int uri2 = (data.m_uOUri & 0xFF);
				VLDebug.logV("offline uri = " + uri1 + "|" + uri2);
				ByteBuffer rawData = ByteBuffer.wrap(data.text);
				rawData.order(ByteOrder.LITTLE_ENDIAN);
				onData(data.m_uOUri, rawData, false);
			} else {
				VLDebug.logW("offlineMsg empty OfflineMsgRec.text");
			}
		}
	}

	/**
	 * Only disables reconnecting; an open connection is not closed here.
	 */
	public void logout() {
		mReconnector.enable(false);
	}

	public void setForeground(boolean isForeground) {
		mIsForeground = isForeground;
	}

	public boolean isForeground() {
		return mIsForeground;
	}

	/**
	 * Clears the cached addresses when the network type changes or, on Wi-Fi, when the SSID
	 * changes, so addresses learned on another network are not reused.
	 */
	private void updateNetworkInfo() {
		int curNetType = NetUtils.getMyNetworkType(mContext);

		String ssid = null;
		if (curNetType == NetUtils.NET_WIFI) {
			WifiManager mng = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = mng.getConnectionInfo();
			if (info != null) {
				ssid = info.getSSID();
			}
		}

		// The SSID is recorded only when moving to Wi-Fi; on other networks the last Wi-Fi SSID is
		// kept.
		if (mLastNetType != curNetType) {
			VLDebug.logI("clear cur linkd addrs due to net type change:" + mLastNetType + " -> " + curNetType);
			clearAddrs();

			mLastNetType = curNetType;
			if (curNetType == NetUtils.NET_WIFI) {
				mLastWifiSSID = ssid;
			}
		} else if (mLastNetType == NetUtils.NET_WIFI) {
			// Example: Wi-Fi "A" to Wi-Fi "B" keeps the type but clears the queue, while
			// reconnecting to "A" clears nothing.
			if (!TextUtils.equals(mLastWifiSSID, ssid)) {
				VLDebug.logI("clear cur linkd addrs due to wifi SSID change:" + mLastWifiSSID + " -> " + ssid);
				clearAddrs();
				mLastWifiSSID = ssid;
			}
		}
	}

}
