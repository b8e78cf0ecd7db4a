/*
 * Runs one TCP or UDP connection to a linkd host: it opens the channel, logs in in two steps (a
 * prepare-login request, then a login request), then keeps the link alive with pings. Channel
 * callbacks post their work to the ReqThread handler. connect() must come first: it registers this
 * object for the login replies, the kicks and the ping checks, then opens the channel. onConnected
 * starts prepareLogin; a successful prepare reply starts login; a successful login reply marks the
 * link connected and fires the connect listener once. close() stops every timer and reports to the
 * listener before login, or to LinkdManager after it.
 */
package com.yy.sdk.linkd;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseArray;

import com.yy.sdk.linkd.proto.PCS_GlobalKick;
import com.yy.sdk.linkd.proto.PCS_LoginLinkd;
import com.yy.sdk.linkd.proto.PCS_LoginLinkdRes;
import com.yy.sdk.linkd.proto.PCS_PingImLinkd;
import com.yy.sdk.linkd.proto.PCS_PrepareLoginLinkd;
import com.yy.sdk.linkd.proto.PCS_PrepareLoginLinkdRes;
import com.yy.sdk.network.AbstractChannel;
import com.yy.sdk.network.ILinkHandler;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.LoginResCode;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.VerUtil;
import com.yy.sdk.req.ReqThread;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.udata.DeviceId;
import com.yy.sdk.udata.SDKUserData;
import com.yy.sdk.udata.YYError;
import com.yy.sdk.udata.YYTimeouts;
import com.yy.sdk.util.NetUtils;
import com.yy.yyalbum.netreq.UriTraffics;
import com.yy.yyalbum.vl.VLDebug;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

// 与每台linkd主机的实际连接
// 封装底层的udp/tcp的差异
//
// NOTE: 
//        LinkdConn里面所有数据回调执行在ReqThread线程里
//        LinkdConn必须在ReqThread线程运行
public class LinkdConn implements ILinkHandler, UriDataHandler {

	//linkd主动ping server, 如果几次访问后没收到数据，则断开连接重新连; 
	//ping包的时间间隔, 毫秒
	private final static long LINKD_BG_PING_INTERVAL = 20 * 1000;
	
	//未收到任何数据时允许连续发出的ping包个数
	private final static int kPingCountLimit = 3;
	
	/**
	 * LinkdManager is both the manager and this monitor, because the constructor assigns the same
	 * object to both fields; the reason is the number passed to close().
	 */
	public interface ConnectionMonitor {
		void onDisconnected(LinkdConn conn, int reason);
	}

	private boolean mIsTcp;
	private AbstractChannel mChannel;
	private LinkdManager mLinkdManager;

	/**
	 * Set once the transport is up, so onError can tell a failed channel connect from a drop
	 * during login.
	 */
	private boolean mIsChannelOK;
	/**
	 * True only from a successful login until close or a failed login; it gates the ping task and
	 * picks which callback close() uses.
	 */
	private boolean mIsConnected;
	private Context mContext;
	private SDKUserData mUserData;
	private Handler mHandler = ReqThread.handler();
	

	/**
	 * One-shot: both notifyLogin methods null it after calling it, so only the first outcome of a
	 * connect is reported.
	 */
	private ResultListener mConnectResultListener;
	private ConnectionMonitor mConnMonitor;
	
	/**
	 * Polls once a second while a login step is pending, and resends that step's packet each time
	 * its share of the step's total time runs out.
	 */
	private Runnable mLoginTimeoutTask = new Runnable() {
		@Override
		public void run() {
			if (mLoginStepItem == null) {
				return;
			}
			if (mLoginStepItem == null
					|| mLoginStepItem.mNextTS > SystemClock.elapsedRealtime()) {
				startLoginTimeoutCheck();
				return;
			}
			// 总时间没到，尝试重发
			VLDebug.logI("linkd login timeout check resendcount("
					+ mLoginStepItem.mResendCount + ") max(" + mLoginStepItem.mReSendMaxCount +")");
			// With a total of 9000 ms and two resends, each share is 3000 ms: send at 0, resend at
			// 3000 and 6000, then close at 9000 once mResendCount reaches 2.
			if (mLoginStepItem.mResendCount >= mLoginStepItem.mReSendMaxCount) {
				close(13);
				return;
			}
			VLDebug.logI("linkd login timeout check resend.");
			mLoginStepItem.mResendCount++;
			mLoginStepItem.mNextTS += mLoginStepItem.mSendTotalTs
					/ (mLoginStepItem.mReSendMaxCount + 1);
			send(mLoginStepItem.mLoginItem);
			startLoginTimeoutCheck();
		}
	};
	
	/**
	 * State of the current login step, replaced by prepareLogin and login; after login the timer
	 * is stopped rather than the item being cleared.
	 */
	LoginStepItem mLoginStepItem;
	
	private PowerManager mPowerMgr;
	/**
	 * Pings sent since the last received data: the ping task raises it and onData(ByteBuffer)
	 * zeroes it.
	 */
	private AtomicInteger mPingCount = new AtomicInteger();
	/**
	 * Reposts itself, so a single post keeps it running until stopActivePing or the link is no
	 * longer connected.
	 */
	private Runnable mPingTask = new Runnable() {
		@Override
		public void run() {
			if (!mIsConnected) return;
			PCS_PingImLinkd p = new PCS_PingImLinkd();
			boolean isScreenOn = isScreenOn();
			p.markIsScreenOn(isScreenOn);
			send(IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_PingImLinkdReqURI, p));
			incPingCount();
			//间隔发送切回前台的PING包，确保快速断线重连
			if (mLinkdManager.isForeground()){
				// In the foreground a ping goes out every half read-timeout, so a dead link is
				// noticed faster than with the 20 s background interval.
				mHandler.postDelayed(mPingTask, YYTimeouts.IP_READ_TIMEOUT / 2 );
			}else{
				mHandler.postDelayed(mPingTask, LINKD_BG_PING_INTERVAL);
			}
		}
	};

	/**
	 * Uri to handler; a uri with no entry goes to LinkdManager.onData.
	 */
	private SparseArray<UriDataHandler> mUriHandlers = new SparseArray<UriDataHandler>();
	
	/**
	 * Only builds the channel; nothing is sent until connect() is called.
	 */
	public LinkdConn(Context context, SDKUserData ud, InetSocketAddress addr, boolean isTcp,
			LinkdManager linkd) {
		VLDebug.logV("new LinkdClient(" + addr + ", " + isTcp + ")");
		mContext = context;
		mUserData = ud;
		mLinkdManager = linkd;
		mConnMonitor = linkd;
		mIsTcp = isTcp;
		if (isTcp) {
			mChannel = AbstractChannel.createTCPChannel(addr, null, IProtoHelper.PExchangeKeyResURI, this);
		} else {
			mChannel = AbstractChannel.createUDPChannel(addr, 0, this);
		}
	}

	public boolean isTcp() {
		return mIsTcp;
	}
	
	@Override
	public void onConnected() {
		VLDebug.logV("onConnected");
		mIsChannelOK = true;
		// Login runs on ReqThread; a failed prepare send closes with the mid-login reason.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!prepareLogin()) {
					VLDebug.logE("linkd conn login failed.");
					close(11);
				}
			}
		});
	}

	@Override
	public void onError() {
		VLDebug.logV("onError");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// 如果channel还没OK表示连不上channel
				// 否则登陆到linkd的时候连接断了
				if (mIsChannelOK) {
					close(11);					
				} else {
					close(10);
				}
			}
		});
	}

	/**
	 * Handler lookup and the copy happen on the calling thread; dispatch is posted to ReqThread.
	 */
	@Override
	public void onData(ByteBuffer bb) {
		mPingCount.set(0);  //收到数据，不重置ping计数会有误差
		final int uri = IProtoHelper.peekUri(bb);		
		final UriDataHandler h = mUriHandlers.get(uri);
		//将bb的内容复制到data中
		final ByteBuffer data = ByteBuffer.allocate(bb.limit());
		data.order(ByteOrder.LITTLE_ENDIAN);
		// Rewinding first copies from position 0 to the limit whatever the caller had read; the
		// second rewind puts the caller's buffer back at 0.
		bb.rewind();
		data.put(bb);
		//复原
		bb.rewind();
		// flip sets the copy to position 0 with the limit at the copied size so handlers read from
		// the start.
		data.flip();
		UriTraffics.instance().markRecv(uri, data);	
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (h != null) {
					h.onData(uri, data, true);
				} else {
					mLinkdManager.onData(uri, data, true);
				}
			}
		});
	}

	/**
	 * Used only after a successful login; before that, failures go to the connect listener.
	 */
	private void notifyDisconnect(int reason) {
		if (mConnMonitor != null) {
			mConnMonitor.onDisconnected(this, reason);
		}
	}

	// res==200 login succeed
	private void notifyLoginSucceed(int res) {
		// Stopping the timer here keeps the timeout task from resending or closing a step that
		// already got its reply.
		mIsConnected = true;
		stopLoginTimeoutCheck();
		if (mConnectResultListener != null) {
			mConnectResultListener.onOpSuccess();
			mConnectResultListener = null;
		}
	}

	// res = error_code
	private void notifyLoginFailed(int res) {
		mIsConnected = false;
		stopLoginTimeoutCheck();
		if (mConnectResultListener != null) {
			mConnectResultListener.onOpFailed(res);
			mConnectResultListener = null;
		}
	}

	/**
	 * Returns the channel's connect result; the login outcome comes later through l.
	 */
	public boolean connect(ResultListener l) {
		mConnectResultListener = l;
		regUriHandler(IProtoHelper.PCS_PrepareLoginLinkdResURI, this);
		regUriHandler(IProtoHelper.PCS_LoginLinkdResURI, this);
		regUriHandler(IProtoHelper.PCS_GlobalKickURI, this);
		// Registered so these packets stop at onData(int,...), which has no branch for this uri,
		// instead of reaching LinkdManager.
		regUriHandler(IProtoHelper.PSC_PingCheckConnURI, this);
		regUriHandler(IProtoHelper.PCS_ImKickURI, this);
		return mChannel.connect();
	}

	private void startLoginTimeoutCheck() {
		// Each check is posted separately and reposts itself while the step is pending.
		mHandler.postDelayed(mLoginTimeoutTask, 1000);
	}

	private void stopLoginTimeoutCheck() {
		mHandler.removeCallbacks(mLoginTimeoutTask);
	}

	private boolean prepareLogin() {
		PCS_PrepareLoginLinkd msg = new PCS_PrepareLoginLinkd();
		msg.uid = mUserData.uid;
		msg.cookie = mUserData.cookie;
		msg.secret = "N0V3UsQLOiryQemZIE7lG6F0LMA8CUJsLRAtELu1I2KRECS6";
		msg.userName = mUserData.name;
		msg.deviceId = DeviceId.get(mContext);
		// The network type is converted to the client's coding and folded into userFlag.
		int netType = NetUtils.getMyNetworkType(mContext);
		netType = VerUtil.utilNetTypeToClientNetType(netType);
		msg.userFlag = VerUtil.composeClientVer(netType);
		// The status sent depends on whether LinkdManager reports foreground.
		if (mLinkdManager.isForeground()) {
			msg.status = 7;
		} else {
			msg.status = 0;
		}
		msg.passwordMd5 = mUserData.passwordMd5();
		msg.sdkVersion = 16910080;
		msg.pbVersion = 0;
		VLDebug.logD(msg.toString());
		ByteBuffer data = IProtoHelper.protoToByteBuffer(
				IProtoHelper.PCS_PrepareLoginLinkdURI, msg);
		// The item keeps the encoded packet so the timeout task can resend the same bytes.
		mLoginStepItem = new LoginStepItem(data,
				LoginStepItem.TOTAL_TIME, LoginStepItem.MAX_SEND_COUNT);
		// Removing first keeps only one timeout task queued when a step restarts.
		stopLoginTimeoutCheck();
		startLoginTimeoutCheck();
		return send(data);
	}

	/**
	 * Second login step; its reply is handled in onData(int,...), which reports success or
	 * failure.
	 */
	private boolean login() {
		VLDebug.logD("logining send PCS_LoginLinkd");
		PCS_LoginLinkd msg = new PCS_LoginLinkd();
		ByteBuffer data = IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_LoginLinkdURI, msg);
		mLoginStepItem = new LoginStepItem(data,
				LoginStepItem.TOTAL_TIME, LoginStepItem.MAX_SEND_COUNT);
		stopLoginTimeoutCheck();
		startLoginTimeoutCheck();
		return send(data);
	}
	
	/**
	 * The count is raised after each ping is sent, so with a limit of 3 the fourth ping with no
	 * data in between closes the link.
	 */
	private void incPingCount() {
		if (mPingCount.incrementAndGet() > kPingCountLimit) {
			VLDebug.logI("incPingCount mismatch");
			close(11);
		}
	}
	
	/**
	 * The PowerManager is fetched once and cached.
	 */
	public boolean isScreenOn() {
		if (mPowerMgr == null) {
			mPowerMgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		}

		return mPowerMgr.isScreenOn();
	}
	
	public void startActivePing() {
		// The ping reply is routed here only so it is not passed to LinkdManager;
		// onData(ByteBuffer) has already zeroed the ping count.
		regUriHandler(IProtoHelper.PCS_PingImLinkdReqURI, this);
		mHandler.post(mPingTask);
	}
	
	public void stopActivePing() {
		mHandler.removeCallbacks(mPingTask);
	}

	/**
	 * Handles the uris registered in connect and startActivePing; any parse error is logged and
	 * the packet is dropped.
	 */
	@Override
	public void onData(int uri, ByteBuffer data, boolean hasHead) {
		try {
			if (uri == IProtoHelper.PCS_PrepareLoginLinkdResURI) {
				if (hasHead)
					IProtoHelper.skipHeader(data);
				PCS_PrepareLoginLinkdRes res = new PCS_PrepareLoginLinkdRes();
				try {
					res.unmarshall(data);
					VLDebug.logD(res.toString());
					// Returns only if the reply is SUCCESS and the login packet is sent; a failed
					// send or a parse error falls through to the result mapping below.
					if (res.res == LoginResCode.SUCCESS) {
						if (login())
							return;
					}
				} catch (InvalidProtocolData e) {
					e.printStackTrace();
				}
				// Each server result code maps to a local failure reason, with 16 for any code not
				// listed.
				if (res.res == LoginResCode.INVALID_COOKIE) {
					notifyLoginFailed(22);
				} else if (res.res == LoginResCode.APP_BLACKLIST) {
					notifyLoginFailed(24);
				} else if (res.res == LoginResCode.USER_BLACKLIST) {
					notifyLoginFailed(25);
				} else if (res.res == LoginResCode.INVALID_APPSECRET) {
					notifyLoginFailed(21);	
				} else if (res.res == LoginResCode.USER_AUTH_FAIL) {
					notifyLoginFailed(23);			
				} else {	
					notifyLoginFailed(16);
				}
			} else if (uri == IProtoHelper.PCS_LoginLinkdResURI) {
				PCS_LoginLinkdRes res = new PCS_LoginLinkdRes();
				if (hasHead)
					IProtoHelper.skipHeader(data);
				res.unmarshall(data);
				VLDebug.logD(res.toString());
				if (res.res == LoginResCode.SUCCESS) {
					notifyLoginSucceed(YYError.RES_SUCCESS);
				} else if (res.res == LoginResCode.INVALID_COOKIE) {
					notifyLoginFailed(22);
				} else if (res.res == LoginResCode.APP_BLACKLIST) {
					notifyLoginFailed(24);
				} else if (res.res == LoginResCode.USER_BLACKLIST) {
					notifyLoginFailed(25);
				} else if (res.res == LoginResCode.INVALID_APPSECRET) {
					notifyLoginFailed(21);	
				} else if (res.res == LoginResCode.USER_AUTH_FAIL) {
					notifyLoginFailed(23);			
				} else {	
					notifyLoginFailed(16);
				}
			} else if (uri == IProtoHelper.PCS_PingImLinkdReqURI) {
				// ping回包，无需处理
			} else if (uri == IProtoHelper.PCS_ImKickURI) {
				// A kick closes the link, which reports a disconnect if logged in, otherwise a
				// login failure.
				close(17);
			}
			else if( uri == IProtoHelper.PCS_GlobalKickURI )
			{
				PCS_GlobalKick globalKick = new PCS_GlobalKick();
				if (hasHead)
					IProtoHelper.skipHeader(data);
				globalKick.unmarshall(data);

				// A cookie expiry gets its own close reason so it can be told apart from other
				// global kicks.
				if( globalKick.kickCause == PCS_GlobalKick.KICK_CAUSE_COOKIE_EXPIRE )
				{
					//cookie expire
					close(29);
				}
				else
				{
					close(18);
				}
			}
			
		} catch (InvalidProtocolData e) {
			VLDebug.logW("unmarshal failed uri=0x" + Integer.toHexString(uri), e);
		}
	}

	/**
	 * Can be called more than once: after the first call the listener is null and mIsConnected is
	 * false, so later calls only repeat the teardown.
	 */
	public void close(int reason) {
		stopActivePing();
		stopLoginTimeoutCheck();
		mChannel.close();
		// With the map empty, any packet still arriving is passed to LinkdManager.
		mUriHandlers.clear();
		if (mIsConnected) {
			notifyDisconnect(reason);
		} else {
			notifyLoginFailed(reason);
		}
		mIsConnected = false;
	}

	/**
	 * Traffic is recorded before the send, whether the send succeeds or not.
	 */
	public boolean send(ByteBuffer data) {
		UriTraffics.instance().markSend(data);	
		return mChannel.sendData(data);
	}

	private void regUriHandler(int uri, UriDataHandler h) {
		mUriHandlers.put(uri, h);
	}
	
	/**
	 * Resend schedule for one login step: the total time is split into MAX_SEND_COUNT + 1 equal
	 * shares, and mNextTS marks the end of the current one.
	 */
	static class LoginStepItem {
		static int TOTAL_TIME = YYTimeouts.IP_READ_TIMEOUT;
		static int MAX_SEND_COUNT = 2;
		int mItemType;

		ByteBuffer mLoginItem;
		int mSendTotalTs; // 在此步骤上停留的总时间，单位毫秒
		int mReSendMaxCount;
		int mResendCount;
		long mStartTS;
		long mNextTS;

		public LoginStepItem(ByteBuffer bb, int totalTs, int reSendMaxCount) {
			super();
			this.mLoginItem = bb;
			this.mSendTotalTs = totalTs;
			this.mReSendMaxCount = reSendMaxCount;
			this.mResendCount = 0;
			this.mStartTS = SystemClock.elapsedRealtime();
			// The first deadline is one share after creation, for example 3000 ms when the total
			// is 9000 ms.
			this.mNextTS = this.mStartTS
					+ mSendTotalTs / (mReSendMaxCount + 1);
		}

	}
}
