/*
 * Starts a service while holding a partial wake lock, keyed by an id stored in the intent, and
 * releases that lock when the same intent reaches completeWakefulIntent. The id counter and the
 * lock map are guarded by locking sWakelocks.
 */
package com.yy.sdk.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.yy.yyalbum.vl.VLDebug;

public class PushUtil {

    /**
     * Ids start at 1 and wrap back to 1 past overflow, so 0 never names a lock and
     * completeWakefulIntent treats it as none.
     */
    private static int sNextId = 1;
    private static final String PUSH_WAKE_LOCK_NAME = "com.yy.sdk.push.gcm.wakeLock";
    private static final String EXTRA_WAKE_LOCK_ID = "com.yy.sdk.push.gcm.wakeLockId";
    private static final SparseArray<PowerManager.WakeLock> sWakelocks = new SparseArray<PowerManager.WakeLock>();

    public static void startWakefulService(Context context, Intent intent) {
        synchronized (sWakelocks) {
            int id = sNextId;
            sNextId++;
            if (sNextId <= 0) {
                sNextId = 1;
            }

            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp = context.startService(intent);
            // A lock is taken only when the service actually started.
            if (comp != null) {
                VLDebug.logE("startWakefulService");
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PUSH_WAKE_LOCK_NAME);
                // Without reference counting, one release ends the lock, and the 60-second timeout
                // frees it even if completion is never reported.
                wl.setReferenceCounted(false);
                wl.acquire(60000);
                sWakelocks.put(id, wl);
            }
        }
    }

    public static void completeWakefulIntent(Intent intent) {
        VLDebug.logE("completeWakefulIntent");
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return;
        }

        synchronized (sWakelocks) {
            PowerManager.WakeLock wl = sWakelocks.get(id);
            if (wl != null) {
                wl.release();
                sWakelocks.remove(id);
            }
        }
    }
}
