/*
 * Produces a per-app device identifier: a raw id is found once, cached in a static field and in
 * shared preferences, and then hashed together with the package name. Sources are tried in order:
 * the saved preference, the IMEI, the Wi-Fi MAC and a random UUID, and the first non-empty one is
 * stored.
 */
package com.yy.sdk.udata;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.yy.sdk.util.DeviceInfo;
import com.yy.yyalbum.vl.VLDebug;

import java.util.UUID;

public class DeviceId {
    private static final String PREFS_NAME = "deviceId";
    private static final String KEY_NAME = "deviceId";

    /**
     * Process-wide cache; once filled, later calls skip the preferences and device queries,
     * whatever Context is passed.
     */
    private static String sDeviceId = "";

    public static String get(Context ctx) {
        String id = getDeviceId(ctx);
        // Appending the package name gives apps that share the same raw id different results.
        return PwdUtils.md5(id + ctx.getPackageName());
    }

    private static String getDeviceId(Context ctx) {
        if (!TextUtils.isEmpty(sDeviceId)) {
            return sDeviceId;
        }

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
        // Reads back an id stored by an earlier run, so the value stays stable across restarts.
        sDeviceId = prefs.getString(KEY_NAME, null);

        if (!TextUtils.isEmpty(sDeviceId)) {
            return sDeviceId;
        } else {
            // try imei
            sDeviceId = DeviceInfo.imei(ctx);
            if (!TextUtils.isEmpty(sDeviceId)) {
                prefs.edit().putString(KEY_NAME, sDeviceId).commit();
                return sDeviceId;
            }
        }

        // try mac
        sDeviceId = DeviceInfo.wifiMac(ctx);
        if (!TextUtils.isEmpty(sDeviceId)) {
            prefs.edit().putString(KEY_NAME, sDeviceId).commit();
            return sDeviceId;
        }

        // random uuid
        sDeviceId = UUID.randomUUID().toString();
        if (!TextUtils.isEmpty(sDeviceId)) {
            prefs.edit().putString(KEY_NAME, sDeviceId).commit();
            return sDeviceId;
        } else {
            VLDebug.logE("fail to generate deviceId");
            return sDeviceId;
        }
    }
}
