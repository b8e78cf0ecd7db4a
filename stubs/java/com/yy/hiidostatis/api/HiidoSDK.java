/* Plain stand-in for the Hiido statistics SDK: the calls the app makes are accepted and nothing is
 * recorded or sent. */
package com.yy.hiidostatis.api;

import android.app.Activity;
import android.content.Context;

public class HiidoSDK {
    private static final HiidoSDK sInstance = new HiidoSDK();

    public static class Options {
        public boolean isOpenCrashMonitor;
    }

    public enum PageActionReportOption {
        REPORT_ON_FUTURE_RESUME
    }

    public static HiidoSDK instance() {
        return sInstance;
    }

    public void setOptions(Options options) {}
    public void appStartLaunchWithAppKey(Context context, String appKey, String appId, String from,
            OnStatisListener listener) {}
    public void onResume(long uid, Activity activity) {}
    public void onPause(Activity activity, PageActionReportOption option) {}
    public void reportCrash(long uid, String crashLog) {}
    public void reportErrorEvent(long uid, String eventId, String msg, String param) {}
    public void reportTimesEvent(long uid, String eventId, String label) {}
    public void reportCountEvent(long uid, String eventId, double count, String label) {}
    public void reportLogin(long uid) {}
}
