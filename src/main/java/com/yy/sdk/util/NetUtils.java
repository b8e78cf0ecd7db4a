package com.yy.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.yy.sdk.lbs.proto.CImLinkdInfo;
import com.yy.sdk.lbs.proto.IPInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NetUtils {
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_UNKNOWN_TYPE = 5;
    public static final HashSet<Integer> MODE_SET_3G = new HashSet<Integer>();
    public static final HashSet<Integer> MODE_SET_2G = new HashSet<Integer>();
    
    /**
     * Splits the int low byte first. For example, 0x04030201 becomes {1,2,3,4}.
     */
    public static byte[] getIPArray(int ipAddr) {
        byte[] rawAddr = new byte[4];
        rawAddr[0] = (byte) ipAddr;
        rawAddr[1] = (byte) (ipAddr >>> 8);
        rawAddr[2] = (byte) (ipAddr >>> 16);
        rawAddr[3] = (byte) (ipAddr >>> 24);
        return rawAddr;
    }

    public static String getIpString(byte[] rawAddr) {
        // The & 0xFF turns signed bytes into 0 to 255, so byte -64 prints as 192.
        return ((int) rawAddr[0] & 0xFF) + "." + ((int) rawAddr[1] & 0xFF)
                + "." + ((int) rawAddr[2] & 0xFF) + "."
                + ((int) rawAddr[3] & 0xFF);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager conMan = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan == null)
            return false;

        // checks mobile, then wifi, then the active network
        boolean isConn = false;
        NetworkInfo info = null;
        
        info = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // A network that is still connecting counts as available.
        isConn = info != null && info.isConnectedOrConnecting();
        if (!isConn) {
            info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConn = info != null && info.isConnectedOrConnecting();
        }
        if (!isConn) {
            info = conMan.getActiveNetworkInfo();
            isConn = info != null && info.isConnectedOrConnecting();
        }
        return isConn;
    }
    
    /**
     * Returns NET_UNKNOWN_TYPE when there is no active network, when the type is neither Wi-Fi nor
     * mobile, or when the mobile subtype is in neither set.
     */
    public static int getMyNetworkType(Context context) {
        int netType = NET_UNKNOWN_TYPE;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo(); // 获取活动网络连接信息
        if (netInfo != null) {
            int type = netInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                netType = NET_WIFI;
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subType = netInfo.getSubtype();
                if (MODE_SET_2G.contains(subType)) {
                    netType = NET_2G;
                } else if (MODE_SET_3G.contains(subType)) {
                    netType = NET_3G;
                } else {
                    netType = NET_UNKNOWN_TYPE;
                }
            }
        }
        return netType;
    }
    
    static {
        MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_GPRS);
        MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_EDGE);
        MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_CDMA);
        MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_1xRTT);
        MODE_SET_2G.add(TelephonyManager.NETWORK_TYPE_IDEN);

        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_UMTS);
        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_EVDO_0);
        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_EVDO_A);
        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_HSDPA);
        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_HSUPA);
        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_HSPA);
        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_EVDO_B);
        // LTE, EHRPD and HSPAP are counted here, so those networks report NET_3G.
        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_LTE);
        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_EHRPD);
        MODE_SET_3G.add(TelephonyManager.NETWORK_TYPE_HSPAP);
    }
    
    public static int str2Ip(String str) {
        int ip = 0;
        try {
            InetAddress address = InetAddress.getByName(str);
            byte[] rawAddr = address.getAddress();

            int a = byte2int(rawAddr[0]);
            int b = byte2int(rawAddr[1]);
            int c = byte2int(rawAddr[2]);
            int d = byte2int(rawAddr[3]);
            ip = ((d << 24) | (c << 16) | (b << 8) | (a));
        } catch (UnknownHostException e) {
            ip = 0;
        }
        return ip;
    }
    
    /**
     * Gives the unsigned value of a byte, which is the same as b & 0xFF. For example, byte -1
     * gives 0x7F | 0x80 = 255.
     */
    private static int byte2int(byte b) {
        int l = b & 0x7F;
        if (b < 0) {
            l |= 0x80;
        }
        return l;
    }
    
    /**
     * Packs data[0] into the lowest byte. Each shifted byte is masked because byte-to-int
     * promotion sign-extends. Without the mask, a negative data[1] would set all the upper bits.
     */
    public static final int byte4ToInt(byte[] data) {
        int ret = data[0] & 0xFF;
        ret |= (0xFF00 & (data[1] << 8));
        ret |= (0xFF0000 & (data[2] << 16));
        ret |= (0xFF000000 & (data[3] << 24));
        return ret;
    }
    
    /**
     * Makes one IPInfo for each linkd entry, and a null list throws. The same port vector is used
     * for both the TCP and the UDP ports.
     */
    public static List<IPInfo> convertIp(List<CImLinkdInfo> linkdInfos) {
        List<IPInfo> infos = new ArrayList<IPInfo>();
        for (CImLinkdInfo linkd : linkdInfos) {
            IPInfo ip = new IPInfo();
            ip.setIP(NetUtils.str2Ip(new String(linkd.m_strIp)));
            ip.setTcpPorts(linkd.m_vecPort);
            ip.setUdpPorts(linkd.m_vecPort);
            infos.add(ip);
        }
        return infos;
    }
}
