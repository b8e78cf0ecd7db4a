/*
 * Reconnects LinkdManager with a delay that doubles from 2 s up to a 5 min cap, posting attempts
 * on the ReqThread handler. An attempt is scheduled when enable(true) finds the link down, when
 * LinkdManager reports stat 0, when a connectivity broadcast arrives (which first resets the
 * delay), and when an attempt fails. mIsReconnecting allows only one pending attempt and is
 * cleared when that attempt starts. Nothing is scheduled while disabled or while no network is
 * available.
 */
package com.yy.sdk.linkd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.yy.sdk.req.ReqThread;
import com.yy.sdk.req.ResultListener;
import com.yy.sdk.util.NetUtils;
import com.yy.yyalbum.vl.VLDebug;

//重联的逻辑：
//1.如果再联还不成功就按指数间隔
//2.外部活动回调会重置重联间隔
public class Reconnector implements LinkdManager.LinkdConnStatListener {
	public static final int INITIAL_RETRY_INTERV = 2 * 1000;
	public static final int MAX_RETRY_INTERV = 5 * 60 * 1000;

	private Context mContext;
	private LinkdManager mLinkd;
	private Handler mHandler = ReqThread.handler();
	private boolean mIsEnabled;
	private boolean mIsReconnecting;

	/**
	 * Delay for the next scheduled attempt, in ms.
	 */
	private int mLastInterv;

	private BroadcastReceiver mNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			VLDebug.logI("net change, schedule recon linkd");
			reset();
			scheduleNext();
		}
	};

	private Runnable mReconnectRun = new Runnable() {
		@Override
		public void run() {
			doReconnect();
		}
	};

	public Reconnector(Context context, LinkdManager linkd) {
		super();
		this.mContext = context;
		mLinkd = linkd;
		mLinkd.addConnStatListener(this);
		reset();
	}

	/**
	 * Returns to the shortest delay and drops a pending attempt, so a new schedule can be posted
	 * without queueing a second one.
	 */
	public synchronized void reset() {
		mLastInterv = INITIAL_RETRY_INTERV;
		mIsReconnecting = false;
		mHandler.removeCallbacks(mReconnectRun);
	}

	/**
	 * Repeating the current state is ignored; either change resets the delay.
	 */
	public void enable(boolean b) {
		if (mIsEnabled == b) {
			VLDebug.logW("enable but status already:" + b);
			return;
		}
		VLDebug.logI("enable:" + b);
		mIsEnabled = b;
		if (mIsEnabled) {
			reset();
			regNetReceiver();
			if (!mLinkd.isConnected()) {
				scheduleNext();
			}
		} else {
			reset();
			unregNetReceiver();
			mHandler.removeCallbacks(mReconnectRun);
		}
	}

	private void regNetReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		try {
			mContext.registerReceiver(mNetReceiver, filter);
		} catch (Exception e) {
		}
	}

	private void unregNetReceiver() {
		try {
			mContext.unregisterReceiver(mNetReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Delays run 2, 4, 8, 16, 32, 64, 128, 256 s, then 300 s each time: after 256000 the doubled
	 * 512000 is capped at 300000.
	 */
	private synchronized void scheduleNext() {
		if (!mIsEnabled) {
			VLDebug.logW("ignore reconnect: not enabled");
			return;
		}
		// With no network, the next trigger is the connectivity broadcast.
		if (!NetUtils.isNetworkAvailable(mContext)) {
			VLDebug.logW("ignore reconnect: no network");
			return;
		}
		if (mIsReconnecting) {
			VLDebug.logW("ignore reconnect: already reconnecting");
			return;
		}
		VLDebug.logI("schedule reconnect in ms:" + mLastInterv);
		mIsReconnecting = true;
		mHandler.postDelayed(mReconnectRun, mLastInterv);
		//指数增长
		mLastInterv *= 2;
		if (mLastInterv >= MAX_RETRY_INTERV) {
			mLastInterv = MAX_RETRY_INTERV;
		}
	}

	public void doReconnect() {
		VLDebug.logI("start reconnecting...");
		// Cleared before connecting so the failure callback can schedule the next attempt.
		mIsReconnecting = false;
		mLinkd.connect(false, new ResultListener() {
			@Override
			public void onOpSuccess() {
				VLDebug.logI("connected");
			}
			@Override
			public void onOpFailed(int reason) {
				scheduleNext();
				VLDebug.logE("connect fail:" + reason);
			}
		});
	}

	@Override
	public void onLinkdConnStat(int stat) {
		if (!mIsEnabled) {
			VLDebug.logW("onLinkdConnStat but not enabled");
			return;
		}
		// Only a stat of 0 schedules an attempt; other stats are ignored.
		if (stat == 0) {
			scheduleNext();
		}
	}
}
