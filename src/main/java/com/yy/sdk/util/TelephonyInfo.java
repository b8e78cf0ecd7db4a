package com.yy.sdk.util;

import android.content.Context;

/**
 * The SIM cards' subscriber ids and line numbers. Only the one SIM the platform API reports is
 * read (through DeviceInfo); a second SIM reads as null.
 */
public class TelephonyInfo {
    private String mImsiSIM1;
    private String mSIM1Number;

    public static TelephonyInfo newInstance(Context context) {
        TelephonyInfo info = new TelephonyInfo();
        info.mImsiSIM1 = DeviceInfo.imsi(context);
        info.mSIM1Number = DeviceInfo.phoneNo(context);
        return info;
    }

    public String getImsiSIM1() {
        return mImsiSIM1;
    }

    public String getSIM1Number() {
        return mSIM1Number;
    }

    public String getImsiSIM2() {
        return null;
    }

    public String getSIM2Number() {
        return null;
    }
}
