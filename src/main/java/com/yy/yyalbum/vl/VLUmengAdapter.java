/*
 * Connects the app to two analytics services, Umeng's MobclickAgent and HiidoSDK, behind one set
 * of static calls. onApplicationCreate must run first: it stores the application, configures both
 * SDKs and starts Hiido, and the stored application is what getMyUid reads afterwards. Activity
 * and page lifecycle calls, crash and error reports and custom events are each forwarded to both
 * services where both support them, with Hiido reports tagged by the current user id. Umeng-only
 * calls cover page start/end and timed event begin/end.
 */
package com.yy.yyalbum.vl;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.OnStatisListener;
import com.yy.yyalbum.R;
import com.yy.yyalbum.netreq.NetModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

//! umeng adapter class.
public class VLUmengAdapter {
    /**
     * Set once by onApplicationCreate; until then getMyUid returns 0.
     */
    private static VLApplication mApp = null;

    public static void onApplicationCreate(VLApplication app){
        mApp = app;

        // Umeng session and tracking settings: a 600 ms session-continue window, no automatic
        // activity duration tracking, and Umeng capture of uncaught exceptions.
        MobclickAgent.setSessionContinueMillis(600L);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setCatchUncaughtExceptions(true);

        // The device JSON is only written to the debug log here; it may be null if gathering it
        // threw.
        String time_version=getDeviceInfo(app);
        VLDebug.logD(time_version);

        // Hiido asks this listener for the uid; it reports 0 unless the login state is 2.
        OnStatisListener onStatisListener = new OnStatisListener() {
            @Override
            public long getCurrentUid() {
                // login state 2: logged in
                return mApp.getModel(NetModel.class).loginST() == 2
                        ? mApp.getModel(NetModel.class).sdkUserData().uid : 0;
            }
        };

        HiidoSDK.Options options=new HiidoSDK.Options();
        options.isOpenCrashMonitor=true;
        HiidoSDK.instance().setOptions(options);
        String key= mApp.getString(R.string.hiido_appkey);
        String appid = mApp.getString(R.string.hiido_appid);
        String channel_str = mApp.getString(R.string.channelname);
        // Hiido is started only when both the app key and app id resources are non-empty;
        // otherwise only Umeng runs.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(appid))
            HiidoSDK.instance().appStartLaunchWithAppKey(app, key , appid, channel_str, onStatisListener);
    }

    /**
     * Returns the logged-in uid, or 0 before onApplicationCreate, when the login state is not 2,
     * or when sdkUserData() is null.
     */
    protected static int getMyUid() {
        if (null == mApp) {
            return 0;
        }

        return mApp.getModel(NetModel.class).loginST() == 2 &&
            null != mApp.getModel(NetModel.class).sdkUserData()
            ? mApp.getModel(NetModel.class).sdkUserData().uid : 0;
    }

    public static void onActivityResume(VLActivity activity){
        int myId = getMyUid();
        HiidoSDK.instance().onResume(myId, activity);
        MobclickAgent.onResume(activity);
    }

    public static void onActivityPause(VLActivity activity){
        MobclickAgent.onPause(activity);
        HiidoSDK.instance().onPause(activity, HiidoSDK.PageActionReportOption.REPORT_ON_FUTURE_RESUME);
    }

    public static void onPageStart(String pageName){
        MobclickAgent.onPageStart(pageName);
    }

    public static void onPageEnd(String pageName){
        MobclickAgent.onPageEnd(pageName);
    }

    /**
     * Builds a JSON string with "mac" and "device_id". The device id falls back to the Wi-Fi MAC
     * and then to ANDROID_ID when empty. Any exception, such as a missing permission or service,
     * is logged and null is returned.
     */
    public static String getDeviceInfo(VLApplication context) {
        String ret = null;
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            if (TextUtils.isEmpty(device_id)) device_id = mac;
            if (TextUtils.isEmpty(device_id))
                device_id = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            json.put("device_id", device_id);
            ret = json.toString();
        } catch (Exception e) {
            VLDebug.logEx(Thread.currentThread(), e);
        }
        return ret;
    }

    public static void reportCrash(Context context, String crashlog){
        MobclickAgent.reportError(context, crashlog);
        HiidoSDK.instance().reportCrash(getMyUid(), crashlog);
    }

    public static void reportError(Context context, String err, String description, String extra){
        MobclickAgent.reportError(context, description);
        HiidoSDK.instance().reportErrorEvent(getMyUid(), err, description, extra);
    }

	//! e 为事件Id.
    public static void onActionEvent(Context context, String e){
        MobclickAgent.onEvent(context, e);
        final int myUid = getMyUid();
        HiidoSDK.instance().reportTimesEvent(myUid, e, "");
    }

    //! reportCountEvent(). value为重复出现的次数.
    public static void onActionEvent(Context context, String e, int value){
        // Umeng receives a one-entry map of the event id to itself along with the value.
        HashMap<String ,String > map = new HashMap<String, String >();
        map.put(e,e);
        MobclickAgent.onEventValue(context, e, map, value);
        final int myUid = getMyUid();
        HiidoSDK.instance().reportCountEvent(myUid, e, value, "");
    }

    //! reportCountEvent(). map的每个值作为次数上报.
    public static void onActionEvent(Context context, String e, Map<String, String> map){
        MobclickAgent.onEvent(context, e,map );
        final  int myUid = getMyUid();
        Iterator<Map.Entry<String,String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            final double value = Double.parseDouble(iter.next().getValue().toString());
            HiidoSDK.instance().reportCountEvent(myUid, e, value, "");
        }
    }

    //! reportCountEvent(). map的值为labels, du 为次数.
    public static void onActionEvent(Context context, String e, Map<String, String> map, int du) {
        // Hiido gets one count event per map entry, each with count du and the entry's value as
        // label: {"k1":"x","k2":"y"} with du 5 gives two reports of 5 labelled x and y. An empty
        // map reaches Umeng only.
        MobclickAgent.onEventValue(context, e, map, du );
        final  int myUid = getMyUid();
        Iterator<Map.Entry<String,String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            HiidoSDK.instance().reportCountEvent(myUid, e, du, iter.next().getValue().toString());
        }
    }

    public static void onActionEventBegin(Context context, String e){
        MobclickAgent.onEventBegin(context, e);
    }

    public static void onActionEventEnd(Context context, String e){
        MobclickAgent.onEventEnd(context, e);
    }

    public static void hiidoReportLogin(){
        final  int myUid = getMyUid();
        HiidoSDK.instance().reportLogin(myUid);
    }
}
