/*
 * A started service that dispatches push intents to PushManager and returns START_STICKY, so the
 * system restarts it after it is killed. Below API 18, onCreate puts it in the foreground through
 * methods looked up by reflection: startForeground when it exists, otherwise setForeground.
 * initForeground must run first, because it fills the Method fields that startForegroundCompat and
 * stopForegroundCompat invoke. Binds and unbinds are tracked in an atomic counter.
 */
package com.yy.yyalbum.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.yy.sdk.push.PushManager;
import com.yy.sdk.udata.YYTimeouts;
import com.yy.yyalbum.YYAlbumBaseService;
import com.yy.yyalbum.vl.VLDebug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public class YYAlubmService extends YYAlbumBaseService{
    public static final String ACTION_CHECK = "com.yy.yyalbum.service.CHECK";
    private AtomicInteger mBindCount = new AtomicInteger();

    @Override
    public void onCreate() {
        super.onCreate();
        VLDebug.logI("[yyservice] onCreate");
        // Limited to devices below JELLY_BEAN_MR2; the lookup must come before the start call,
        // because startForegroundCompat reads the fields it sets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            initForeground();
            startForegroundCompat();
        }
    }

    /**
     * Each call goes to onStartCommand of the running instance, or creates the service first if
     * none exists.
     */
    public static void check(Context context) {
        Intent i = new Intent(context, YYAlubmService.class);
        i.setAction(ACTION_CHECK);
        context.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        YYTimeouts.reset(this);
       
        // Defaults to empty because a sticky restart delivers a null intent, and then no push
        // branch below matches.
        String action = "";
        if (intent != null)
        {
            action = intent.getAction();
        }
        VLDebug.logD("[YYAlubmService]onStartCommand:" + action + ",intent:" + intent + ",flag=" + flags);

        if ("com.yy.sdk.push.gcm.GCM_PUSH_MESSAGE".equals(action)) {
            Bundle bundle = intent.getExtras();
            PushManager.getInstance().handlePushMessage(bundle);
        } else if ("com.yy.sdk.push.gcm.GCM_REGISTERED".equals(action)) {
            // Assumes the registration intent carries extras with a "reg_id" entry.
            String regId = intent.getExtras().getString("reg_id");
            PushManager.getInstance().sendRegistrationIdToServer(regId);
        } else if ("com.yy.sdk.push.gcm.GCM_UNREGISTERED".equals(action)) {
            PushManager.getInstance().removeRegIdFromServer();
        }
        // Sticky, so after being killed the service is recreated and onStartCommand is called
        // again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        VLDebug.logD("[YYService] onBind");
        // Net number of binds minus unbinds; the atomic type keeps the counter consistent if
        // callbacks arrive on different threads.
        mBindCount.incrementAndGet();
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        VLDebug.logD("[YYService] onUnbind");
        mBindCount.decrementAndGet();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        VLDebug.logD("[YYService] onDestroy");
        super.onDestroy();
    }

    
    /**
     * Parameter lists used to find setForeground(boolean), startForeground(int, Notification) and
     * stopForeground(boolean) by reflection.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class};
    
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    
    protected void startForegroundCompat() {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            // Notification id 1024 with a blank Notification; startForeground needs a non-zero id.
            mStartForegroundArgs[0] = 1024;
            mStartForegroundArgs[1] = new Notification();
            invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }
    
    protected void stopForegroundCompat() {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
            return;
        }
        
        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }
    
    /**
     * getMethod also finds public methods inherited from Service. If either lookup throws, both
     * fields are cleared so start and stop never mix the two APIs; the return skips the
     * setForeground lookup when both are found.
     */
    private void initForeground() {
        try {
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
            return;
        } catch (NoSuchMethodException e) {
            mStopForeground = mStartForeground = null;
            VLDebug.logE("", e);
        }
        try {
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            VLDebug.logE("", e);
        }
    } 
    
    /**
     * Reflection failures are logged and swallowed, so going foreground is best-effort and never
     * throws out of onCreate.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            VLDebug.logE("invokeMethod", e);
        } catch (IllegalAccessException e) {
            VLDebug.logE("invokeMethod", e);
        }
    }
}
