/*
 * In debug builds, shows one ongoing notification that gives the current uid and whether it is
 * connected, and removes it on request. The last uid and connection state shown are kept in static
 * fields so repeated identical updates are skipped. Both methods use the same fixed notification
 * id, so each update replaces the previous notification and hiding cancels it.
 */
package com.yy.sdk.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.yy.yyalbum.vl.VLDebug;

public final class DebugNotify {
    /**
     * A fixed id taken from the string hash. notify and cancel must use this same id.
     */
    private static final int NOTIF_ID_CONNECTION = "DebugNotify".hashCode();
    private static int sLastUid = -1;
    private static boolean sLastConnected = false;
    
    /**
     * Does nothing in release builds, or when both uid and connected match the last shown values.
     */
    public static void updateConnNotification(Context cxt, int uid, boolean connected) {
        if (!VLDebug.DEBUG)
            return;
        if (sLastUid != uid || sLastConnected != connected) {
            sLastUid = uid;
            sLastConnected = connected;
        } else {
            return;
        }
        // Treats uid as unsigned for display. For example, uid -1 becomes 0xFFFFFFFF, which prints
        // as 4294967295.
        long luid = uid & 0xFFFFFFFFL;
        String status = "uid:" + luid + ";connected:" + connected;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(cxt);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(android.R.drawable.stat_notify_sync);
        builder.setContentTitle("YYAlbum debug");
        builder.setContentText(status);
        builder.setTicker(status);
        
        VLDebug.logI("show debug:" + status);

        // The content intent wraps an empty Intent. FLAG_UPDATE_CURRENT reuses request code 0 each
        // time.
        Intent dummyIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(cxt, 0, dummyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        
        NotificationManager nm = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID_CONNECTION, builder.build());
    }
    
    public static void hideConnNotification(Context cxt) {
        if (!VLDebug.DEBUG)
            return;
        // Resets the last uid so that a later update with any other uid posts the notification
        // again. sLastConnected is left unchanged.
        sLastUid = -1;
        
        VLDebug.logI("hide debug");
        
        NotificationManager nm = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIF_ID_CONNECTION);
    }
}
