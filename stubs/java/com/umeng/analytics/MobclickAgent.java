/* Plain stand-in for the Umeng analytics SDK: the calls the app makes are accepted and nothing is
 * recorded or sent. */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
    public static void setSessionContinueMillis(long millis) {}
    public static void openActivityDurationTrack(boolean track) {}
    public static void setCatchUncaughtExceptions(boolean enabled) {}
    public static void onResume(Context context) {}
    public static void onPause(Context context) {}
    public static void onPageStart(String page) {}
    public static void onPageEnd(String page) {}
    public static void reportError(Context context, String error) {}
    public static void onEvent(Context context, String eventId) {}
    public static void onEvent(Context context, String eventId, Map<String, String> map) {}
    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {}
    public static void onEventBegin(Context context, String eventId) {}
    public static void onEventEnd(Context context, String eventId) {}
}
