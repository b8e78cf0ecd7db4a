/*
 * Keeps per-uri byte counts of sent and received packets, split into a Wi-Fi bucket and a mobile
 * bucket, with running totals and the time counting began for each bucket. markSend and markRecv
 * add to the bucket picked by the last refreshNetType call, and every eleventh mark saves
 * everything to SharedPreferences. load, run from the constructor, restores that state on
 * start-up. reset wipes both memory and storage, and toString renders a readable report.
 */
package com.yy.yyalbum.netreq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.yyalbum.util.NetworkStatUtils;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class UriTraffics {
	/**
	 * Selects the bucket for every mark; it changes only when refreshNetType runs, so a network
	 * switch is missed until that call.
	 */
	private boolean mIsWifi = true;
	/**
	 * Counts marks since the last periodic save; checkSave and reset set it back to zero.
	 */
	private AtomicInteger mUnsavedCount = new AtomicInteger(0);
	/**
	 * Keyed by uri, valued in bytes; each map is also its own lock for reads, writes and
	 * persistence.
	 */
	private HashMap<Integer, Long> mMobUplinkMap;
	private HashMap<Integer, Long> mMobDownlinkMap;
	/**
	 * Zero means no traffic recorded yet on mobile; the first mark stores the current time in
	 * milliseconds.
	 */
	private long mMobStartTS;
	private AtomicLong mMobSendTotal;
	private AtomicLong mMobRecvTotal;
	private HashMap<Integer, Long> mWifiUplinkMap;
	private HashMap<Integer, Long> mWifiDownlinkMap;
	private long mWifiStartTS;
	private AtomicLong mWifiSendTotal;
	private AtomicLong mWifiRecvTotal;
	/**
	 * Keys inside the SHARED_PREF_TOTAL file; each uri map is stored in its own file keyed by the
	 * uri in decimal.
	 */
	private static final String KEY_MOB_START_TS = "UriTraffics_mob_startTS";
	private static final String KEY_MOB_SEND_TOTAL = "UriTraffics_mob_sendTotal";
	private static final String KEY_MOB_RECV_TOTAL = "UriTraffics_mob_recvTotal";
	private static final String KEY_WIFI_START_TS = "UriTraffics_wifi_startTS";
	private static final String KEY_WIFI_SEND_TOTAL = "UriTraffics_wifi_sendTotal";
	private static final String KEY_WIFI_RECV_TOTAL = "UriTraffics_wifi_recvTotal";
	
	private static final String SHARED_PREF_TOTAL = "UriTraffics_total";
	private static final String SHARED_PREF_MOB_UP = "UriTraffics_mob_up";
	private static final String SHARED_PREF_MOB_DOWN = "UriTraffics_mob_down";
	private static final String SHARED_PREF_WIFI_UP = "UriTraffics_wifi_up";
	private static final String SHARED_PREF_WIFI_DOWN = "UriTraffics_wifi_down";
	
	/**
	 * checkSave saves only when the count exceeds this value, so calls 1 to 10 do nothing and call
	 * 11 saves.
	 */
	private static final int SAVE_THREHOLD = 10;
	/**
	 * When false, load, save, markSend and markRecv return at once and toString returns an empty
	 * string; reset still runs.
	 */
	private static final boolean ENABLED = VLDebug.DEBUG;
	private static UriTraffics sInstance = new UriTraffics();

	public static UriTraffics instance() {
		return sInstance;
	}

	/**
	 * Calls load before refreshNetType, so saved counts are back in place before the first mark.
	 */
	@SuppressLint("UseSparseArrays")
	private UriTraffics() {
		mMobStartTS = 0;
		mMobSendTotal = new AtomicLong(0);
		mMobRecvTotal = new AtomicLong(0);
		mWifiStartTS = 0;
		mWifiSendTotal = new AtomicLong(0);
		mWifiRecvTotal = new AtomicLong(0);
		
		mMobUplinkMap = new HashMap<Integer, Long>();
		mMobDownlinkMap = new HashMap<Integer, Long>();
		mWifiUplinkMap = new HashMap<Integer, Long>();
		mWifiDownlinkMap = new HashMap<Integer, Long>();
		
		load();
		refreshNetType();
	}

	public void refreshNetType() {
		mIsWifi = NetworkStatUtils.isWifiAvailable(VLApplication.instance());
	}

	/**
	 * Builds the map from a preference file: key "513" with value 1000L becomes uri 513 mapped to
	 * 1000.
	 */
	private void loadMap(HashMap<Integer, Long> map, Context ctx, String prefName) {
		SharedPreferences pref = ctx.getSharedPreferences(prefName, 0);
		Map<String, ?> all = pref.getAll();
        for (Entry<String, ?> entry : all.entrySet()) {
        	String key = entry.getKey();
            // Empty keys, keys that are not integers and values that are not Long are skipped, so
            // a foreign entry cannot break loading.
            if (TextUtils.isEmpty(key)) {
            	continue;
            }
            int uri;
            try {
            	uri = Integer.parseInt(key);
            } catch (Exception e) {
            	e.printStackTrace();
            	continue;
            }
            Object val = entry.getValue();
            if (val == null || (!(val instanceof Long))) {
            	continue;
            }
            
            long len = (Long)val;
            synchronized(map) {
            	map.put(uri, len);
            }
        }
	}
	public void load() {
		if (!ENABLED) {
			return;
		}
		Context ctx = VLApplication.instance();
		
		// Missing keys read as 0, so a first run starts with zero totals and no start times.
		SharedPreferences sharedPrefTotal = ctx.getSharedPreferences(SHARED_PREF_TOTAL, 0);
        mMobStartTS = sharedPrefTotal.getLong(KEY_MOB_START_TS, 0);
        long mobSend = sharedPrefTotal.getLong(KEY_MOB_SEND_TOTAL, 0);
        mMobSendTotal.set(mobSend);
        long mobRecv = sharedPrefTotal.getLong(KEY_MOB_RECV_TOTAL, 0);
        mMobRecvTotal.set(mobRecv);
        
        mWifiStartTS = sharedPrefTotal.getLong(KEY_WIFI_START_TS, 0);
        long wifiSend = sharedPrefTotal.getLong(KEY_WIFI_SEND_TOTAL, 0);
        mWifiSendTotal.set(wifiSend);
        long wifiRecv = sharedPrefTotal.getLong(KEY_WIFI_RECV_TOTAL, 0);
        mWifiRecvTotal.set(wifiRecv);
        
        loadMap(mMobDownlinkMap, ctx, SHARED_PREF_MOB_DOWN);
        loadMap(mMobUplinkMap, ctx, SHARED_PREF_MOB_UP);
        loadMap(mWifiDownlinkMap, ctx, SHARED_PREF_WIFI_DOWN);
        loadMap(mWifiUplinkMap, ctx, SHARED_PREF_WIFI_UP);
	}

	/**
	 * Writes every entry as a decimal key; keys already in the file and absent from the map are
	 * kept, because the editor does not clear first.
	 */
	private void saveMap(HashMap<Integer, Long> map, Context ctx, String prefName) {
		SharedPreferences pref = ctx.getSharedPreferences(prefName, 0);
		Editor editor = pref.edit();
		synchronized(map) {
	        for (Entry<Integer, Long> entry : map.entrySet()) {
	        	editor.putLong(String.valueOf(entry.getKey().intValue()), entry.getValue());
	        }
		}
        // commit writes synchronously, so save blocks the marking thread that triggered it.
        editor.commit();
	}
	public void save() {
		if (!ENABLED) {
			return;
		}
		Context ctx = VLApplication.instance();
        SharedPreferences sharedPrefTotal = ctx.getSharedPreferences(SHARED_PREF_TOTAL, 0);
        Editor editor = sharedPrefTotal.edit();
        editor.putLong(KEY_MOB_START_TS, mMobStartTS);
        editor.putLong(KEY_MOB_SEND_TOTAL, mMobSendTotal.get());
        editor.putLong(KEY_MOB_RECV_TOTAL, mMobRecvTotal.get());
        
        editor.putLong(KEY_WIFI_START_TS, mWifiStartTS);
        editor.putLong(KEY_WIFI_SEND_TOTAL, mWifiSendTotal.get());
        editor.putLong(KEY_WIFI_RECV_TOTAL, mWifiRecvTotal.get());

        // The totals are committed before the four maps, each in its own commit, so the files are
        // not updated as one unit.
        editor.commit();
        
        saveMap(mMobDownlinkMap, ctx, SHARED_PREF_MOB_DOWN);
        saveMap(mMobUplinkMap, ctx, SHARED_PREF_MOB_UP);
        saveMap(mWifiDownlinkMap, ctx, SHARED_PREF_WIFI_DOWN);
        saveMap(mWifiUplinkMap, ctx, SHARED_PREF_WIFI_UP);
	}
	
	private void clear(Context ctx, String prefName) {
		SharedPreferences sharedPrefTotal = ctx.getSharedPreferences(prefName, 0);
        Editor editor = sharedPrefTotal.edit();
        editor.clear();
        editor.commit();
	}
	
	/**
	 * Each map is cleared together with its file under that map's lock, so a saveMap of the same
	 * map cannot run between the two steps.
	 */
	public void reset() {
		mMobStartTS = 0;
		mMobSendTotal.set(0);
		mMobRecvTotal.set(0);
		mWifiStartTS = 0;
		mWifiSendTotal.set(0);
		mWifiRecvTotal.set(0);;
		
		Context ctx = VLApplication.instance();
		clear(ctx, SHARED_PREF_TOTAL);
		
		synchronized(mMobDownlinkMap) {
			mMobDownlinkMap.clear();
			clear(ctx, UriTraffics.SHARED_PREF_MOB_DOWN);
		}
		
		synchronized(mMobUplinkMap) {
			mMobUplinkMap.clear();
			clear(ctx, UriTraffics.SHARED_PREF_MOB_UP);
		}
		
		synchronized(mWifiDownlinkMap) {
			mWifiDownlinkMap.clear();
			clear(ctx, UriTraffics.SHARED_PREF_WIFI_DOWN);
		}
		
		synchronized(mWifiUplinkMap) {
			mWifiUplinkMap.clear();
			clear(ctx, UriTraffics.SHARED_PREF_WIFI_UP);
		}
		
		mUnsavedCount.set(0);
	}
	
	/**
	 * incrementAndGet gives each caller a distinct count, and the caller that goes past the
	 * threshold resets it and saves.
	 */
	private void checkSave() {
		if (mUnsavedCount.incrementAndGet() > SAVE_THREHOLD) {
			mUnsavedCount.set(0);
			save();
		}
	}
	
	/**
	 * The uri is read from the buffer itself, while markRecv takes it from the caller.
	 */
	public void markSend(ByteBuffer data) {
		if (!ENABLED) {
			return;
		}
		int uri = IProtoHelper.peekUri(data);
		// limit is used rather than remaining, so a buffer with limit 100 adds 140 bytes whatever
		// its position.
		long length = data.limit() + 40; // payload plus 40 bytes of header overhead
		if (mIsWifi) {
			// Sets the start time only on the first mark after construction with nothing saved, or
			// after reset.
			if (mWifiStartTS <= 0) {
				mWifiStartTS = System.currentTimeMillis();
			}
			// The total is updated inside the map lock, so the map and its total change together
			// with respect to other holders of that lock.
			synchronized(mWifiUplinkMap) {
				Long curBytes = mWifiUplinkMap.get(uri);
				if (curBytes != null) {
					mWifiUplinkMap.put(uri, curBytes + length);
				} else {
					mWifiUplinkMap.put(uri, length);
				}
				mWifiSendTotal.addAndGet(length);
			}
		} else {
			if (mMobStartTS <= 0) {
				mMobStartTS = System.currentTimeMillis();
			}
			synchronized(mMobUplinkMap) {
				Long curBytes = mMobUplinkMap.get(uri);
				if (curBytes != null) {
					mMobUplinkMap.put(uri, curBytes + length);
				} else {
					mMobUplinkMap.put(uri, length);
				}
				mMobSendTotal.addAndGet(length);
			}
		}
		checkSave();
	}
	
	/**
	 * Same steps as markSend, applied to the downlink maps and receive totals.
	 */
	public void markRecv(int uri, ByteBuffer data) {
		if (!ENABLED) {
			return;
		}
		long length = data.limit() + 40; // payload plus 40 bytes of header overhead
		if (mIsWifi) {
			if (mWifiStartTS <= 0) {
				mWifiStartTS = System.currentTimeMillis();
			}
			synchronized(mWifiDownlinkMap) {
				Long curBytes = mWifiDownlinkMap.get(uri);
				if (curBytes != null) {
					mWifiDownlinkMap.put(uri, curBytes + length);
				} else {
					mWifiDownlinkMap.put(uri, length);
				}
				mWifiRecvTotal.addAndGet(length);
			}
		} else {
			if (mMobStartTS <= 0) {
				mMobStartTS = System.currentTimeMillis();
			}
			synchronized(mMobDownlinkMap) {
				Long curBytes = mMobDownlinkMap.get(uri);
				if (curBytes != null) {
					mMobDownlinkMap.put(uri, curBytes + length);
				} else {
					mMobDownlinkMap.put(uri, length);
				}
				mMobRecvTotal.addAndGet(length);
			}
		}
		checkSave();
	}
	
	/**
	 * Lists Wi-Fi then mobile, each with its start date, up total, per-uri up bytes, down total
	 * and per-uri down bytes.
	 */
	@Override
	public String toString() {
		if (!ENABLED) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		
		// A start time of 0 prints as the epoch date, which means no traffic has been recorded in
		// that bucket.
		sb.append("wifi uri :" + new Date(mWifiStartTS) + " \n");
		sb.append("== up :" + mWifiSendTotal.get() + " ==\n");
		synchronized(mWifiUplinkMap) {
			for (Entry<Integer, Long> entry : mWifiUplinkMap.entrySet()){
				int uri = entry.getKey().intValue();
				// Splits the uri into the bits above the low byte and the low byte: uri 0x1234
				// prints as "18|52".
				sb.append(((uri & ~0xFF) >> 8) + "|" + (uri & 0x00FF))
				.append(" -> ")
				.append(entry.getValue()).append("B\n");
			}
		}
		sb.append("== down: " + mWifiRecvTotal.get() + " ==\n");
		synchronized(mWifiDownlinkMap) {
			for (Entry<Integer, Long> entry : mWifiDownlinkMap.entrySet()){
				int uri = entry.getKey().intValue();
				sb.append(((uri & ~0xFF) >> 8) + "|" + (uri & 0x00FF))
				.append(" -> ")
				.append(entry.getValue()).append("B\n");
			}
		}
		
		sb.append("\nmob uri :" + new Date(mMobStartTS) + " \n");
		sb.append("== up :" + mMobSendTotal.get() + " ==\n");
		synchronized(mMobUplinkMap) {
			for (Entry<Integer, Long> entry : mMobUplinkMap.entrySet()){
				int uri = entry.getKey().intValue();
				sb.append(((uri & ~0xFF) >> 8) + "|" + (uri & 0x00FF))
				.append(" -> ")
				.append(entry.getValue()).append("B\n");
			}
		}
		sb.append("== down: " + mMobRecvTotal.get() + " ==\n");
		synchronized(mMobDownlinkMap) {
			for (Entry<Integer, Long> entry : mMobDownlinkMap.entrySet()){
				int uri = entry.getKey().intValue();
				sb.append(((uri & ~0xFF) >> 8) + "|" + (uri & 0x00FF))
				.append(" -> ")
				.append(entry.getValue()).append("B\n");
			}
		}
		
		return sb.toString();
	}
}
