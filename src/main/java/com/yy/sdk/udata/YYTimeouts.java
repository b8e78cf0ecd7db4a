/*
 * Holds request timeouts as mutable static fields, and reset overwrites all four with a preset
 * chosen by the current network type. Code that reads the fields sees whatever the latest reset
 * stored.
 */
package com.yy.sdk.udata;

import android.content.Context;

import com.yy.sdk.util.NetUtils;
import com.yy.yyalbum.vl.VLDebug;

public class YYTimeouts {
    /**
     * These defaults last until reset is first called, and they match none of the three presets.
     */
    public static int TCP_CONN_TIMEOUT = 20000;
    public static int IP_READ_TIMEOUT = 15000;
    public static int ICON_REQ_TIMEOUT = 20000;
    public static int FILE_REQ_TIMEOUT = 20000;

	private static void set2G() {
        VLDebug.logV("YYConstants.set2G");
        TCP_CONN_TIMEOUT = 25000;
        IP_READ_TIMEOUT = 20000;
        ICON_REQ_TIMEOUT = 25000;
        FILE_REQ_TIMEOUT = 35000;
	}
	
	private static void set3G() {
		 VLDebug.logV("YYConstants.set3G");
		 TCP_CONN_TIMEOUT = 10000;
	     IP_READ_TIMEOUT = 12000;
	     ICON_REQ_TIMEOUT = 18000;
	     FILE_REQ_TIMEOUT = 18000;
	}
	
	private static void setWiFi() {
        VLDebug.logV("YYConstants.setWiFi");
        TCP_CONN_TIMEOUT = 8000;
        IP_READ_TIMEOUT = 10000;
        ICON_REQ_TIMEOUT = 15000;
        FILE_REQ_TIMEOUT = 15000;
	}
	
	public static void reset(Context context) {
        // Any type other than 2 or 3 takes the Wi-Fi preset; type 4, for example, gives 8000,
        // 10000, 15000 and 15000.
        int type = NetUtils.getMyNetworkType(context);
        // 2: 2G network, 3: 3G network
        if (type == 2) {
            YYTimeouts.set2G();
        } else if (type == 3) {
            YYTimeouts.set3G();
        } else {
            YYTimeouts.setWiFi();
        }
	}
}
