/*
 * Chooses a push provider, registers with it, reports the resulting token to the server and turns
 * incoming push bundles into a notification, all through one shared instance. checkPushCondition
 * must run first, because it sets the net model, context and provider type that register,
 * sendRegistrationIdToServer and handlePushMessage read. MiPush is picked on a MIUI system when
 * running in the main process; otherwise GCM is picked when Play services are available. Token
 * updates go out over the linkd channel, and their replies arrive in the registered response
 * handler, which only logs the outcome.
 */
package com.yy.sdk.push;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.push.gcm.GcmUtils;
import com.yy.sdk.push.mipush.MiPushUtils;
import com.yy.sdk.push.proto.PCS_RemoveDeviceToken;
import com.yy.sdk.push.proto.PCS_UpdateDeviceTokenReq;
import com.yy.sdk.push.proto.PCS_UpdateDeviceTokenRes;
import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumApplication;
import com.yy.yyalbum.im.chat.ChatListActivity;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.uinfo.UserProfileActivity;
import com.yy.yyalbum.vl.VLDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.List;

public class PushManager {

    private static final String MIUI_PROPERTY = "ro.miui.ui.version.name";
    
	public static final String EXTRA_PUSH_TYPE = "push_type";
	public static final String EXTRA_PUSH_CONTENT = "push_content";
	public static final String EXTRA_PUSH_DESCRIPTION = "push_desc";
	public static final String EXTRA_PUSH_TITLE = "push_title";
	
	/**
	 * Created eagerly, so every caller of getInstance shares the same fields.
	 */
	private static PushManager sInstance = new PushManager();
	
	public static PushManager getInstance() {
		return sInstance;
	}
	
	//external push type
	public static final int PUSH_TYPE_NOE = 0;
	public static final int PUSH_TYPE_GCM = 1;
	public static final int PUSH_TYPE_MIPUSH = 2;
	
    /**
     * A push_type of 1 opens the profile screen; 0 and any other value open the chat list.
     */
    private static final int PUSH_MSG_TYPE_IM = 0;
    private static final int PUSH_MSG_TYPE_DEFAULT = 1;

    /**
     * One fixed id, so each new push replaces the previous notification.
     */
    protected static final int NOTIFICATION_ID = 191713;
    public static final long[] VIBRATE_PATTERN = { 100, 200 };
    
    private Context mContext;
    private int mPushType = PUSH_TYPE_NOE;
    
    private NetModel mNetModel;
    
	/**
	 * Registered once in checkPushCondition for the token-update response. A bundle that fails to
	 * unmarshal is logged and dropped, and a nonzero opRes is only logged.
	 */
	private UriDataHandler mUpdateDeviceTokenResHandler = new UriDataHandler() {
		
		@Override
		public void onData(int uri, ByteBuffer data, boolean hasHead) {
			if (hasHead)
				IProtoHelper.skipHeader(data);
			
			PCS_UpdateDeviceTokenRes res = new PCS_UpdateDeviceTokenRes();
			try {
				res.unmarshall(data);
				if (res.opRes != 0) {
					VLDebug.logE("send regid to server failed. response.opRes="+(int) res.opRes);
				}
			} catch (InvalidProtocolData e) {
				VLDebug.logE("fail to unmarshal PCS_UpdateDeviceTokenRes", e);
				return;
			}
			
			// uid is masked so it prints as an unsigned 32-bit value.
			VLDebug.logE("recv update token res uid="+(res.uid & 0xFFFFFFFFL)+", opRes="+(int) res.opRes);
		}
	};

    public boolean checkPushCondition() {
    	
    	//Register push data received callback
    	if (mNetModel == null) {
	    	// The null check makes handler registration happen only on the first call.
	    	mNetModel = YYAlbumApplication.instance().getModel(NetModel.class);
	    	mNetModel.linkd().regUriHandler(PCS_UpdateDeviceTokenRes.URI, mUpdateDeviceTokenResHandler);
    	}
    	
    	//Select push type provider
    	mContext = YYAlbumApplication.instance();
        // Once chosen, a provider is kept and not probed again. If neither provider qualifies,
        // mPushType stays none and later calls probe again.
        if (mPushType != PUSH_TYPE_NOE) {
            return true;
        }
        
        boolean result = false;
        String version = getSystemProperty(MIUI_PROPERTY);
        // getprop runs in a child process. A missing or empty property, or a non-main process,
        // falls through to the Play services check.
        if (version != null && !TextUtils.isEmpty(version) && isMainProcess(mContext)) {
            mPushType = PUSH_TYPE_MIPUSH;
            result = true;
        } else if (GcmUtils.checkPlayServices(mContext)) {
            mPushType = PUSH_TYPE_GCM;
            result = true;
        }
        return result;
    }
    
    /**
     * Call only after checkPushCondition has returned true; with no provider chosen this just
     * logs.
     */
    public void register(Context context) {
        if (mPushType == PUSH_TYPE_NOE) {
    	    VLDebug.logE("push type is none,will not push");
        } else if (mPushType == PUSH_TYPE_MIPUSH) {
            MiPushUtils.regisiterMiPush(context);
        } else if (mPushType == PUSH_TYPE_GCM) {
        	GcmUtils.registerGcm(context);
        }
    }

    public void handlePushMessage(Bundle msg) {
    	
    	VLDebug.logD("handlePushMessage");
    	
    	// mContext is null until checkPushCondition has run, so pushes arriving before then are
    	// dropped.
    	if (msg == null || mContext == null)
    		return;
    	
    	String title = msg.getString(EXTRA_PUSH_TITLE);
        String content = msg.getString(EXTRA_PUSH_CONTENT);
        
        String desc = msg.getString(EXTRA_PUSH_DESCRIPTION);
        
        // Both push paths put every field as a string.
        int pushType = Integer.parseInt(msg.getString(EXTRA_PUSH_TYPE, "0"));
        
        Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        ComponentName comp = null;
        // A missing push_type parses as 0 and lands in the default branch.
        switch(pushType) {
        	case PUSH_MSG_TYPE_DEFAULT: {
        		// The current account's uid from the net model goes in as owner_uid for the
        		// profile screen.
        		int uid = mNetModel.sdkUserData().uid;
        		intent.putExtra("owner_uid", uid);
        		comp = new ComponentName(mContext.getPackageName(), UserProfileActivity.class.getName());
        		break;
        	}
        	default:
        		comp = new ComponentName(mContext.getPackageName(), ChatListActivity.class.getName());
        		break;
        }
        intent.setComponent(comp);

        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.ic_launcher)
                .setVibrate(VIBRATE_PATTERN).setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(desc)).setContentText(content);

        builder.setContentIntent(contentIntent);

        // Cancelling first and then posting under the same id keeps at most one push notification
        // shown.
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
    
    /**
     * Needs checkPushCondition to have set mNetModel and the provider type. An empty or null regid
     * removes the stored token instead of updating it.
     */
    public void sendRegistrationIdToServer(String regid) {
    	
    	if (mNetModel == null) {
			VLDebug.logE("Send register id to server, but netmodel is null.");
			return;
    	}
    	
    	if (TextUtils.isEmpty(regid)) {
    		removeRegIdFromServer();
    	} else {
			PCS_UpdateDeviceTokenReq req = new PCS_UpdateDeviceTokenReq();
			
			if (mPushType == PUSH_TYPE_GCM) {
				req.tokenType = PCS_UpdateDeviceTokenReq.TOKEN_TYPE_GCM;
			} else if (mPushType == PUSH_TYPE_MIPUSH) {
				req.tokenType = PCS_UpdateDeviceTokenReq.TOKEN_TYPE_MIPUSH;
			} else {
				VLDebug.logE("PushManager push type not initialized");
				return;
			}
			
			req.appId = mNetModel.sdkUserData().appId;
			req.uid = mNetModel.sdkUserData().uid;
			// getBytes uses the platform default charset.
			req.token = regid.getBytes();
			
			// The reply URI passed here is the one bound to mUpdateDeviceTokenResHandler.
			mNetModel.linkd().ensureSend(IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_UpdateDeviceTokenReqURI, req), PCS_UpdateDeviceTokenRes.URI);
			VLDebug.logE("updateTokenToServer type="+mPushType+", uid="+(req.uid&0xFFFFFFFFL));
    	}
    }
    
    /**
     * Assumes mNetModel is set. With no user data it only warns; otherwise it sends a removal for
     * this uid and appId through plain send, without naming a response URI.
     */
    public void removeRegIdFromServer() {
    	if (mNetModel.sdkUserData() == null) {
    		VLDebug.logW("removeRegIdFromServer but null sdkUserData");
    	} else {
			PCS_RemoveDeviceToken request = new PCS_RemoveDeviceToken();
			request.uid = mNetModel.sdkUserData().uid;
			request.appId = mNetModel.sdkUserData().appId;
			mNetModel.linkd().send(IProtoHelper.protoToByteBuffer(PCS_RemoveDeviceToken.URI, request));
			VLDebug.logI("invalidate server push token");
    	}
    }

    /**
     * Returns the first line that getprop prints for the property, or null if the command throws
     * IOException or prints nothing.
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            VLDebug.logW("Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                	VLDebug.logE("Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }
    
    /**
     * True only if a running process entry has this pid and is named exactly like the package, so
     * separately named processes of the app get false.
     */
    private static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
