package com.yy.sdk.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * The SIM cards' subscriber ids and line numbers: the first is the platform's default SIM (read
 * through DeviceInfo), the second the SIM in slot 1; a second SIM that is not there reads as null.
 */
public class TelephonyInfo {
    private String mImsiSIM1;
    private String mSIM1Number;
    private String mImsiSIM2;
    private String mSIM2Number;

    public static TelephonyInfo newInstance(Context context) {
        TelephonyInfo info = new TelephonyInfo();
        info.mImsiSIM1 = DeviceInfo.imsi(context);
        info.mSIM1Number = DeviceInfo.phoneNo(context);
        // createForSubscriptionId needs API 24, so older devices report only the default SIM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SubscriptionManager subs = (SubscriptionManager) context
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // Slot index 1 is the second slot; null means no active SIM there, leaving both SIM2
            // fields null.
            SubscriptionInfo sim2 = subs.getActiveSubscriptionInfoForSimSlotIndex(1);
            if (sim2 != null) {
                // A manager bound to that subscription, so the ids read here are that SIM's own.
                TelephonyManager tel = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                        .createForSubscriptionId(sim2.getSubscriptionId());
                info.mImsiSIM2 = tel.getSubscriberId();
                info.mSIM2Number = tel.getLine1Number();
            }
        }
        return info;
    }

    public String getImsiSIM1() {
        return mImsiSIM1;
    }

    public String getSIM1Number() {
        return mSIM1Number;
    }

    public String getImsiSIM2() {
        return mImsiSIM2;
    }

    public String getSIM2Number() {
        return mSIM2Number;
    }
}
