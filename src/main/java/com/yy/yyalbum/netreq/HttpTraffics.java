/*
 * Counts HTTP bytes sent and received per ImageCat, split between wifi and mobile according to a
 * flag refreshed from network status. Running totals are AtomicLongs; per-category counts sit in
 * HashMaps, and every access to a map synchronizes on that map. State is loaded from five
 * SharedPreferences files at construction and written back after every eleventh markSend or
 * markRecv. load, save, markSend, markRecv and toString do nothing unless debug mode is on, while
 * reset and refreshNetType always run.
 */
package com.yy.yyalbum.netreq;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.yy.yyalbum.cache.ImageCat;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final public class HttpTraffics {
    /**
     * Fixed when the class loads; with debug off no traffic is recorded and nothing is read from
     * or written to preferences.
     */
    private static final boolean ENABLED = VLDebug.DEBUG;

    /**
     * Created eagerly, so VLApplication.instance() must already be available when this class is
     * first touched, because the constructor reads preferences and network status.
     */
    private static HttpTraffics sInstance = new HttpTraffics();

    public static HttpTraffics instance() {
        return sInstance;
    }

    /**
     * Each mark is routed by this flag as it was last refreshed, so callers must invoke
     * refreshNetType after the network changes or traffic is booked to the wrong side.
     */
    private boolean mIsWifi = true; // Default to Wifi

    /**
     * One file holds the six totals and timestamps; each of the four per-category maps has its own
     * file.
     */
    private static final String SHARED_PREF_TOTAL = "HttpTraffics_total";
    private static final String SHARED_PREF_WIFI_UP = "HttpTraffics_wifi_up";
    private static final String SHARED_PREF_WIFI_DOWN = "HttpTraffics_wifi_down";
    private static final String SHARED_PREF_MOB_UP = "HttpTraffics_mob_up";
    private static final String SHARED_PREF_MOB_DOWN = "HttpTraffics_mob_down";

    private static final String KEY_WIFI_START_TS = "HttpTraffics_wifi_startTS"; // Key for SharedPreferences
    private static final String KEY_WIFI_SEND_TOTAL = "HttpTraffics_wifi_sendTotal"; // Key for SharedPreferences
    private static final String KEY_WIFI_RECV_TOTAL = "HttpTraffics_wifi_recvTotal"; // Key for SharedPreferences

    private static final String KEY_MOB_START_TS = "HttpTraffics_mob_startTS"; // Key for SharedPreferences
    private static final String KEY_MOB_SEND_TOTAL = "HttpTraffics_mob_sendTotal"; // Key for SharedPreferences
    private static final String KEY_MOB_RECV_TOTAL = "HttpTraffics_mob_recvTotal"; // Key for SharedPreferences

    private static final int SAVE_THREHOLD = 10; // Saving to SharedPreferences happens once more than this many markSend() or markRecv() updates are pending

    /**
     * Field initializers run before this body even though they are declared below it, so the maps
     * and counters exist when load fills them.
     */
    private HttpTraffics() {
        load();
        refreshNetType();
    }

    public void refreshNetType() {
        mIsWifi = NetworkStatUtils.isWifiAvailable(VLApplication.instance());
    }

    /**
     * Merges the stored entries into the map, putting each ImageCat.fromString(key) with its byte
     * count; entries with an empty key or a non-Long value are ignored.
     */
    private void loadMap(HashMap<ImageCat, Long> map, Context ctx, String shareName) {
        SharedPreferences pref = ctx.getSharedPreferences(shareName, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = pref.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String key = entry.getKey();
            if (!TextUtils.isEmpty(key)) {
                Object val = entry.getValue();
                // The instanceof test is already false for null, so only Long values get through.
                if (val != null && val instanceof Long) {
                    long bytes = (Long)val;
                    // update the map
                    synchronized (map) {
                        map.put(ImageCat.fromString(key), bytes);
                    }
                }
            }
        }
    }

    public void load() {
        if (!ENABLED) {
            return;
        }

        Context ctx = VLApplication.instance();
        SharedPreferences sharedPrefTotal = ctx.getSharedPreferences(SHARED_PREF_TOTAL, Context.MODE_PRIVATE);
        long ts, total;
        // A missing key gives 0, which markSend and markRecv treat as no start time yet.
        ts = sharedPrefTotal.getLong(KEY_MOB_START_TS, 0);
        mMobStartTS = ts;

        total = sharedPrefTotal.getLong(KEY_MOB_SEND_TOTAL, 0);
        mMobSendTotal.set(total);

        total = sharedPrefTotal.getLong(KEY_MOB_RECV_TOTAL, 0);
        mMobRecvTotal.set(total);

        ts = sharedPrefTotal.getLong(KEY_WIFI_START_TS, 0);
        mWifiStartTS = ts;

        total = sharedPrefTotal.getLong(KEY_WIFI_SEND_TOTAL, 0);
        mWifiSendTotal.set(total);

        total = sharedPrefTotal.getLong(KEY_WIFI_RECV_TOTAL, 0);
        mWifiRecvTotal.set(total);

        loadMap(mMobDownlinkMap, ctx, SHARED_PREF_MOB_DOWN);
        loadMap(mMobUplinkMap, ctx, SHARED_PREF_MOB_UP);
        loadMap(mWifiDownlinkMap, ctx, SHARED_PREF_WIFI_DOWN);
        loadMap(mWifiUplinkMap, ctx, SHARED_PREF_WIFI_UP);
    }

    private HashMap<ImageCat, Long> mMobUplinkMap = new HashMap<ImageCat, Long>();
    private HashMap<ImageCat, Long> mMobDownlinkMap = new HashMap<ImageCat, Long>();
    private long mMobStartTS; // Time of first recorded traffic in ms
    private AtomicLong mMobSendTotal = new AtomicLong(0);
    private AtomicLong mMobRecvTotal = new AtomicLong(0);

    private HashMap<ImageCat, Long> mWifiUplinkMap = new HashMap<ImageCat, Long>();
    private HashMap<ImageCat, Long> mWifiDownlinkMap = new HashMap<ImageCat, Long>();
    private long mWifiStartTS; // Time of first recorded traffic in ms
    private AtomicLong mWifiSendTotal = new AtomicLong(0);
    private AtomicLong mWifiRecvTotal = new AtomicLong(0);

    private AtomicInteger mUnsavedCount = new AtomicInteger(0);

    /**
     * Keys are written with toString and read back with ImageCat.fromString, so both must agree
     * for counts to survive a restart; keys absent from the map are left untouched in the file.
     */
    private void saveMap(HashMap<ImageCat, Long> map, Context ctx, String shareName) {
        SharedPreferences pref = ctx.getSharedPreferences(shareName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        synchronized(map) {
            for (Map.Entry<ImageCat, Long> entry : map.entrySet()) {
                editor.putLong(entry.getKey().toString(), entry.getValue());
            }
        }
        // commit writes synchronously, so callers of save block on disk I/O.
        editor.commit();
    }

    /**
     * The totals file and each map file are committed separately, so a crash partway through can
     * leave totals and maps out of step.
     */
    public void save() {
        if (!ENABLED) {
            return;
        }
        Context ctx = VLApplication.instance();
        SharedPreferences sharedPrefTotal = ctx.getSharedPreferences(SHARED_PREF_TOTAL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefTotal.edit();

        editor.putLong(KEY_MOB_START_TS, mMobStartTS);
        editor.putLong(KEY_MOB_SEND_TOTAL, mMobSendTotal.get());
        editor.putLong(KEY_MOB_RECV_TOTAL, mMobRecvTotal.get());

        editor.putLong(KEY_WIFI_START_TS, mWifiStartTS);
        editor.putLong(KEY_WIFI_SEND_TOTAL, mWifiSendTotal.get());
        editor.putLong(KEY_WIFI_RECV_TOTAL, mWifiRecvTotal.get());
        editor.commit();

        saveMap(mMobDownlinkMap, ctx, SHARED_PREF_MOB_DOWN);
        saveMap(mMobUplinkMap, ctx, SHARED_PREF_MOB_UP);
        saveMap(mWifiDownlinkMap, ctx, SHARED_PREF_WIFI_DOWN);
        saveMap(mWifiUplinkMap, ctx, SHARED_PREF_WIFI_UP);
    }

    private void clear(Context ctx, String shareName) {
        SharedPreferences sharedPrefTotal = ctx.getSharedPreferences(shareName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefTotal.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Runs even when disabled. Zero timestamps make the next mark stamp a fresh start time, and
     * each map is cleared together with its file while holding that map's lock, so no concurrent
     * mark can land between the two.
     */
    public void reset() {
        mMobStartTS = 0;
        mMobSendTotal.set(0);
        mMobRecvTotal.set(0);

        mWifiStartTS = 0;
        mWifiSendTotal.set(0);
        mWifiRecvTotal.set(0);

        Context ctx = VLApplication.instance();
        clear(ctx, SHARED_PREF_TOTAL);

        synchronized(mMobDownlinkMap) {
            mMobDownlinkMap.clear();
            clear(ctx, SHARED_PREF_MOB_DOWN);
        }

        synchronized(mMobUplinkMap) {
            mMobUplinkMap.clear();
            clear(ctx, SHARED_PREF_MOB_UP);
        }

        synchronized(mWifiDownlinkMap) {
            mWifiDownlinkMap.clear();
            clear(ctx, SHARED_PREF_WIFI_DOWN);
        }

        synchronized(mWifiUplinkMap) {
            mWifiUplinkMap.clear();
            clear(ctx, SHARED_PREF_WIFI_UP);
        }

        // Restarts the save countdown so the next save comes eleven marks after the reset.
        mUnsavedCount.set(0);
    }

    private void checkSave() {
        // Save once more than SAVE_THREHOLD updates are pending
        int c = mUnsavedCount.incrementAndGet();
        // Counts run 1, 2 … 11; the eleventh call exceeds 10, resets the count to 0 and saves, so
        // saves happen every eleven marks.
        if (c > SAVE_THREHOLD) {
            mUnsavedCount.set(0);
            save();
        }
    }

    public void markSend(ImageCat cat, long length) {
        if (!ENABLED) {
            return;
        }
        // Length must be non-negative; a negative value would shrink the counters.
        VLDebug.Assert(length >= 0);

        if (mIsWifi) {
            // The first recorded wifi traffic sets the start time; a value loaded from preferences
            // is kept.
            if (mWifiStartTS <= 0) {
                mWifiStartTS = System.currentTimeMillis();
            }

            synchronized (mWifiUplinkMap) {
                // Adds to the category's running sum, e.g. 100 then 50 gives 150; a missing entry
                // starts at the given length.
                Long curBytes = mWifiUplinkMap.get(cat);
                if (curBytes != null) {
                    mWifiUplinkMap.put(cat, curBytes + length);
                } else {
                    mWifiUplinkMap.put(cat, length);
                }
            }

            // The total is updated outside the map lock, so it may briefly differ from the sum of
            // the map entries for other threads.
            mWifiSendTotal.addAndGet(length);
        } else {
            // Any network that is not wifi is counted as mobile.
            if (mMobStartTS <= 0) {
                mMobStartTS = System.currentTimeMillis();
            }

            synchronized (mMobUplinkMap) {
                Long curBytes = mMobUplinkMap.get(cat);
                if (curBytes != null) {
                    mMobUplinkMap.put(cat, curBytes + length);
                } else {
                    mMobUplinkMap.put(cat, length);
                }
            }

            mMobSendTotal.addAndGet(length);
        }

        checkSave();
    }

    /**
     * Same as markSend but feeds the downlink maps and receive totals.
     */
    public void markRecv(ImageCat cat, long length) {
        if (!ENABLED) {
            return;
        }
        VLDebug.Assert(length >= 0);

        if (mIsWifi) {
            if (mWifiStartTS <= 0) { // This means no previously statistics available, need to init start time
                mWifiStartTS = System.currentTimeMillis();
            }

            synchronized (mWifiDownlinkMap) {
                Long curBytes = mWifiDownlinkMap.get(cat);
                if (curBytes != null) {
                    mWifiDownlinkMap.put(cat, curBytes + length);
                } else {
                    mWifiDownlinkMap.put(cat, length);
                }
            }

            mWifiRecvTotal.addAndGet(length);
        } else {
            if (mMobStartTS <= 0) { // This means no previously statistics available, need to init start time
                mMobStartTS = System.currentTimeMillis();
            }

            synchronized (mMobDownlinkMap) {
                Long curBytes = mMobDownlinkMap.get(cat);
                if (curBytes != null) {
                    mMobDownlinkMap.put(cat, curBytes + length);
                } else {
                    mMobDownlinkMap.put(cat, length);
                }
            }

            mMobRecvTotal.addAndGet(length);
        }

        checkSave();
    }

    @Override
    public String toString() {
        // Disabled builds report nothing.
        if (!ENABLED) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // With no wifi traffic recorded the start time is 0, which prints as the epoch start.
        sb.append("wifi http :" + new Date(mWifiStartTS) + " \n");

        sb.append("== up :" + mWifiSendTotal.get() + " ==\n");
        synchronized (mWifiUplinkMap) {
            for (Map.Entry<ImageCat, Long> entry : mWifiUplinkMap.entrySet()) {
                sb.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("B\n");
            }
        }

        sb.append("== down: " + mWifiRecvTotal.get() + " ==\n");
        synchronized (mWifiDownlinkMap) {
            for (Map.Entry<ImageCat, Long> entry : mWifiDownlinkMap.entrySet()) {
                sb.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("B\n");
            }
        }

        sb.append("\n");

        // Mobile figures follow the wifi block in the same layout: start time, send total with
        // per-category lines, then receive total with per-category lines.
        sb.append("mob http :" + new Date(mMobStartTS) + " \n");

        sb.append("== up :" + mMobSendTotal.get() + " ==\n");{
        synchronized (mMobUplinkMap) {
            for (Map.Entry<ImageCat, Long> entry : mMobUplinkMap.entrySet()) {
                sb.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("B\n");
            }
        }}

        sb.append("== down: " + mMobRecvTotal.get() + " ==\n");{
        synchronized (mMobDownlinkMap) {
            for (Map.Entry<ImageCat, Long> entry : mMobDownlinkMap.entrySet()) {
                sb.append(entry.getKey()).append(" -> ").append(entry.getValue()).append("B\n");
            }
        }}

        return sb.toString();
    }
}
