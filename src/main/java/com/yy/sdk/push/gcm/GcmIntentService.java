/*
 * Receives GCM library callbacks and forwards push messages, registrations and unregistrations to
 * YYAlubmService as intents tagged with one of the three action strings, each started through
 * PushUtil.startWakefulService. Errors and deleted-message counts are only logged, and a
 * recoverable error keeps the base class's answer. The constructor hands GcmUtils.SENDER_ID to the
 * base class.
 */
package com.yy.sdk.push.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.yy.sdk.push.PushUtil;
import com.yy.yyalbum.service.YYAlubmService;
import com.yy.yyalbum.vl.VLDebug;

public class GcmIntentService extends GCMBaseIntentService {
	/**
	 * Actions YYAlubmService receives; GcmUtils.registerGcm also sends ACTION_GCM_REGISTERED when
	 * a registration id is already cached, so the service sees the same intent shape either way.
	 */
	public static final String ACTION_GCM_REGISTERED = "com.yy.sdk.push.gcm.GCM_REGISTERED";
	public static final String ACTION_GCM_UNREGISTERED = "com.yy.sdk.push.gcm.GCM_UNREGISTERED";
	public static final String ACTION_GCM_PUSH_MESSAGE = "com.yy.sdk.push.gcm.GCM_PUSH_MESSAGE";

	/**
	 * Extra key for the registration id string on the registered and unregistered intents.
	 */
	public static final String EXTRA_REG_ID = "reg_id";

	public GcmIntentService() {
		super(GcmUtils.SENDER_ID);
		VLDebug.logI("GCMIntentService");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		VLDebug.logI("GCMIntentService#onMessage");

		// A message without extras has nothing to forward, so it is dropped instead of starting
		// the service.
		if (intent == null || intent.getExtras() == null) {
			VLDebug.logW("GCMIntentService#onMessage null intent or extras");
			return;
		}

		Intent startServiceIntent = new Intent(context, YYAlubmService.class);
		startServiceIntent.setAction(ACTION_GCM_PUSH_MESSAGE);
		// All GCM payload extras are copied unchanged onto the service intent.
		startServiceIntent.putExtras(intent.getExtras());

		PushUtil.startWakefulService(context, startServiceIntent);
	}

	@Override
	protected void onError(Context context, String s) {
		VLDebug.logI("GCMIntentService#onError s=" + s);
	}

	@Override
	protected void onRegistered(Context context, String s) {
		VLDebug.logI("GCMIntentService#onRegistered s=" + s);
		Intent serviceIntent = new Intent(context, YYAlubmService.class);
		serviceIntent.setAction(ACTION_GCM_REGISTERED);
		serviceIntent.putExtra(EXTRA_REG_ID, s);
		PushUtil.startWakefulService(context, serviceIntent);

	}

	@Override
	protected void onUnregistered(Context context, String s) {
		VLDebug.logI("GCMIntentService#onUnregistered s=" + s);
		Intent serviceIntent = new Intent(context, YYAlubmService.class);
		serviceIntent.setAction(ACTION_GCM_UNREGISTERED);
		serviceIntent.putExtra(EXTRA_REG_ID, s);
		PushUtil.startWakefulService(context, serviceIntent);

	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		VLDebug.logI("GCMIntentService#onDeletedMessages total=" + total);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		VLDebug.logI("GCMIntentService#onRecoverableError errorId=" + errorId);

		// Returns the base class's result, so its retry choice is kept and only a log line is
		// added.
		return super.onRecoverableError(context, errorId);
	}
}
