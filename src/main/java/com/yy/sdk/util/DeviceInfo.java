/*
 * Reads telephony and Wi-Fi details once, on first use: phone number, network country code, device
 * software version, phone type, IMEI, IMSI and Wi-Fi MAC. It stores them in static fields. Each
 * public getter calls initData first, so the first call needs a Context that can reach the
 * telephony and Wi-Fi services. Later calls return the cached values even if the device state has
 * changed.
 */
package com.yy.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 设备相关信息
 *
 */
public class DeviceInfo {
    
    /**
     * Set to true only at the end of initData, after every field is filled. Once true, initData
     * returns at once.
     */
    private static boolean sInited = false;
    
    private static String sPhoneNo = "";
    /**
     * Starts as "CN" and becomes "CN" again when the network gives no country code.
     */
    private static String sCountryISOCode = "CN";
    private static String sSoftVer = "";
    private static int sPhoneType = 0;
    private static String sIMEI = "";
    private static String sIMSI = "";
    private static String sWifiMac = "";
    
    /**
     * The sInited check outside the lock lets later calls skip locking. The work inside runs while
     * holding the class lock.
     */
    private static void initData(Context ctx) {
        if (sInited)
            return;
        
        synchronized (DeviceInfo.class) {
            TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // A null number from TelephonyManager is stored as "", so phoneNo does not return null
            // from this step.
            sPhoneNo = tel.getLine1Number();
            if (sPhoneNo == null) {
                sPhoneNo = "";
            }
            String temp = tel.getNetworkCountryIso();
            // An empty or null code falls back to "CN". Any other code is upper-cased, so "us"
            // becomes "US".
            sCountryISOCode = TextUtils.isEmpty(temp) ? "CN" : temp.toUpperCase();
            
            // The software version, IMEI and IMSI are stored just as TelephonyManager returns
            // them, without the null-to-empty step used for the phone number.
            sSoftVer = tel.getDeviceSoftwareVersion();
            
            sPhoneType = tel.getPhoneType();
            
            sIMEI = tel.getDeviceId();
            sIMSI = tel.getSubscriberId();
            
            WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // If there is no connection info or the MAC is empty, sWifiMac keeps its initial empty
            // string.
            if (wifiInfo != null) {
                String wifiAddr = wifiInfo.getMacAddress();
                if (!TextUtils.isEmpty(wifiAddr))
                    sWifiMac = wifiAddr.replaceAll(":", "");
            }
            sInited = true;
        }
    }
    
    /**
     * 本机电话
     * @param ctx 上下文
     * @return 返回电话号码
     */
    public static String phoneNo(Context ctx) {
        initData(ctx);
        return sPhoneNo;
    }
    
    /**
     * 网络所在国家对应的iso编码（大写），获取不到时为CN
     */
    public static String countryISOCode(Context ctx) {
        initData(ctx);
        return sCountryISOCode;
    }

    /**
     * 软件版本。
     * @param ctx 上下文
     * @return 返回当前的软件版本，不一定是程序版本
     */
    public static String softVer(Context ctx) {
        initData(ctx);
        return sSoftVer;
    }
    
    /**
     * 返回当前手机类型，具体见TelephonyManager.PHONE_TYPE_GSM等类型定义。
     * @param ctx 上下文
     * @return 返回类型，具体见TelephonyManager类。
     * @see TelephonyManager#PHONE_TYPE_NONE
     * @see TelephonyManager#PHONE_TYPE_GSM
     * @see TelephonyManager#PHONE_TYPE_CDMA
     * @see TelephonyManager#PHONE_TYPE_SIP
     */
    public static int phoneType(Context ctx) {
        initData(ctx);
        return sPhoneType;
    }
    
    /**
     * 获取IMEI号
     * @param ctx 上下文
     * @return 返回IMEI
     */
    public static String imei(Context ctx) {
        initData(ctx);
        return sIMEI;
    }
    
    /**
     * 获取IMSI (International Mobile Subscriber Identity)
     * @param ctx 上下文
     * @return 返回IMSI
     */
    public static String imsi(Context ctx) {
        initData(ctx);
        return sIMSI;
    }
    
    /**
     * Returns the MAC without colons, or an empty string when none could be read.
     */
    public static String wifiMac(Context ctx) {
        initData(ctx);
        return sWifiMac;
    }
}
