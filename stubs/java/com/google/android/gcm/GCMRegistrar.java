/* Plain stand-in for the GCM client library: no Google service is reached. A device without the
 * Google services package is unsupported; register() sends nothing, and the id a registration
 * intent delivers to GCMBaseIntentService is kept and handed back by getRegistrationId(). */
package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GCMRegistrar {
    private static final String PREFS = "gcm_stand_in";

    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
        }
    }

    public static void checkManifest(Context context) {}

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("reg_id", "");
    }

    public static void register(Context context, String... senderIds) {}

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("reg_id", regId).commit();
    }
}
