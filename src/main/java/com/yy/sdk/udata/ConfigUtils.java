/*
 * Static helpers that read app and device settings: the installed version code, the default locale
 * as language-country, and a channel string from the manifest meta-data. Each one returns a
 * fallback value instead of throwing.
 */
package com.yy.sdk.udata;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class ConfigUtils {

    public static final String APP_ID = "YOUR_APP_ID";
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    public static final int    MOBILE_SDK_VERSION_CODE = 0x01020700;

    /**
     * Returns 0 when the package lookup fails, since every exception is caught.
     */
    public static int getAppVersionCode(Context context) {
        int code = 0;
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getApplicationInfo().packageName;
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            code = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return code;
    }

    public static String getLangCountry() {
        // A default locale of English in the US gives "en-US"; a locale with no country gives a
        // trailing hyphen, as in "en-".
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

    public static String getChannel(Context context) {
        String channel = "";
        try {
            // GET_META_DATA is needed, otherwise metaData stays null.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null ) {
                channel= "";
            } else {
                Object o = applicationInfo.metaData.get("UMENG_CHANNEL");
                if (o == null) {
                    channel="";
                } else {
                    // A meta-data value that is not a String throws ClassCastException here, which
                    // the catch below turns into an empty string.
                    channel = (String)o;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            channel = "";
        }
        return channel;
    }
}
