/*
 * Reacts to system broadcasts. On a connectivity change it refreshes the network type cached by
 * both traffic counters and forwards the Wi-Fi NetworkInfo to NetworkStatUtils. For every action
 * it receives, it then asks the album service to start or check.
 */
package com.yy.yyalbum.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.yy.yyalbum.netreq.HttpTraffics;
import com.yy.yyalbum.netreq.UriTraffics;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLDebug;

public class YYAlbumReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        VLDebug.logI("onReceive: " + action + ", extras:"+intent.getExtras());

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
        {
            HttpTraffics.instance().refreshNetType();
            UriTraffics.instance().refreshNetType();
            
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null on devices without Wi-Fi, and only then is the
            // notification skipped.
            NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetInfo != null) {
                NetworkStatUtils.notifyWifiStateChange(wifiNetInfo);
            }
        }
        // Runs for every received action, not only connectivity changes.
        YYAlubmService.check(context);
    }
}
