/*
 * A process-wide singleton that stores IMSI-to-phone-id pairs in a shared preferences file named
 * "phone_ids". getInstance must be called first to get the cache. Empty keys or values are never
 * written, and reads return "" for an empty key or a missing record.
 */
package com.yy.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.yy.yyalbum.vl.VLDebug;

public final class PhoneIdCache {
    private static final String FILE_NAME = "phone_ids";
    private static PhoneIdCache sInstance;
    private SharedPreferences mPref;

    private PhoneIdCache(Context context) {
        // In debug builds an Activity context is rejected, since the singleton keeps the context's
        // preferences for the life of the process.
        if (VLDebug.DEBUG && context instanceof Activity) {
            throw new IllegalArgumentException("PhoneIdCache can't be initialized by Activity context.");
        }
        // MODE_PRIVATE is 0, so adding MODE_MULTI_PROCESS is the same as combining the two flags.
        mPref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
    }

    public void putRecord(String imsi, String phoneId) {
        if (TextUtils.isEmpty(imsi) || TextUtils.isEmpty(phoneId)) {
            return;
        }

        // commit writes synchronously on the calling thread, and its success result is ignored.
        mPref.edit().putString(imsi, phoneId).commit();
    }

    public String getRecord(String imsi) {
        if (TextUtils.isEmpty(imsi)) {
            return "";
        }

        return mPref.getString(imsi, "");
    }

    /**
     * Double-checked creation: only the first caller's context is used, and contexts passed later
     * are ignored.
     */
    public static PhoneIdCache getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PhoneIdCache.class) {
                if (sInstance == null) {
                    sInstance = new PhoneIdCache(context);
                }
            }
        }

        return sInstance;
    }
}
