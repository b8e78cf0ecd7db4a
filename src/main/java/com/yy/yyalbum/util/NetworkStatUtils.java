/*
 * Static helpers that read connectivity state from ConnectivityManager, classify the active mobile
 * subtype as 2G or 3G, and keep a process-wide registry of Wi-Fi listeners. Listeners are held
 * through weak references in one shared list, and every access to it synchronizes on the list.
 * Registration deduplicates by identity, removal prunes cleared references it passes, and
 * notification walks a snapshot of the list.
 */
package com.yy.yyalbum.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.yy.yyalbum.R;
import com.yy.yyalbum.vl.VLDebug;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetworkStatUtils {
	/**
	 * Counts only a fully CONNECTED Wi-Fi network, not one that is still connecting.
	 */
	public static boolean isWifiAvailable(Context ctx) {

		boolean result = false;
		ConnectivityManager conMan = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			result = (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
		}
		return result;
	}
	
	/**
	 * True if the mobile network, the Wi-Fi network or the active network is connected or
	 * connecting; a failing active-network lookup is logged and treated as no active network.
	 */
	public static boolean isNetworkAvailable(Context ctx) {

		boolean result = false;
		ConnectivityManager conMan = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan != null) {
			NetworkInfo mobileInfo = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = conMan
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo ani = null;
			try{
				ani = conMan.getActiveNetworkInfo();
			}catch(Exception e){
				VLDebug.logE("Exception thrown when getActiveNetworkInfo. " + e.getMessage());
			}

			result = ((mobileInfo != null && mobileInfo.isConnectedOrConnecting())
					|| (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) 
					|| ((ani != null) && ani.isConnectedOrConnecting()));		
		}
		return result;
	}
	
	public static boolean checkNetworkStatOrToast(Context ctx) {
		boolean isAvailable = isNetworkAvailable(ctx);
		if(!isAvailable) {
			Toast.makeText(ctx, R.string.network_not_available, Toast.LENGTH_SHORT).show();
		}
		return isAvailable;
	}

	/**
	 * A non-mobile or missing active network gives -1, which matches no listed subtype, so the
	 * result is false.
	 */
	public static boolean isNetwork2G(Context context) {
		int subType = getMobileNetworkType(context);
		return (subType == TelephonyManager.NETWORK_TYPE_CDMA
				|| subType == TelephonyManager.NETWORK_TYPE_EDGE
				|| subType == TelephonyManager.NETWORK_TYPE_GPRS);
	}

	@SuppressLint("InlinedApi")
	public static boolean isNetwork3G(Context context) {
		int subType = getMobileNetworkType(context);
		boolean ret = ((subType == TelephonyManager.NETWORK_TYPE_UMTS
				|| subType == TelephonyManager.NETWORK_TYPE_HSDPA
				|| subType == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| subType == TelephonyManager.NETWORK_TYPE_EVDO_A
				|| subType == TelephonyManager.NETWORK_TYPE_EVDO_B || subType == TelephonyManager.NETWORK_TYPE_HSPA));
		// The HSPAP subtype is checked only on API level 13 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			ret = ret || subType == TelephonyManager.NETWORK_TYPE_HSPAP;
		}
		return ret;
	}

	/**
	 * Returns the active network's subtype only when that network is mobile, otherwise -1.
	 */
	public static int getMobileNetworkType(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return info.getSubtype();
		}
		return -1;
	}
	
	public static interface WifiStateListener {
		public void onWifiStateChanged(NetworkInfo.State newState);
	}
	
	/**
	 * Weak references keep registration from holding listeners alive; cleared entries stay in the
	 * list until a removal pass drops them.
	 */
	private static List<WeakReference<WifiStateListener>> mListeners = new ArrayList<WeakReference<WifiStateListener>>();
	public static void addWifiStateListener(WifiStateListener listener) {
		if (listener != null) {
			if (mListeners == null) {
				mListeners = new ArrayList<WeakReference<NetworkStatUtils.WifiStateListener>>();
			}
			synchronized (mListeners) {
				for (WeakReference<WifiStateListener> ref : mListeners) {
					// Identity comparison, so adding the same listener twice leaves one entry.
					if (ref.get() == listener) {
						return;
					}
				}

				WeakReference<WifiStateListener> ref = new WeakReference<WifiStateListener>(listener);
				mListeners.add(ref);
			}
		}
	}

	public static void removeWifiStateListener(WifiStateListener listener) {
		if (listener != null && mListeners != null) {
			synchronized (mListeners) {
				Iterator<WeakReference<WifiStateListener>> iter = mListeners.iterator();
				while (iter.hasNext()) {
					WeakReference<WifiStateListener> ref = iter.next();
					// Cleared references met before the match are removed on the way.
					if (ref.get() == null) {
						iter.remove();
						continue;
					}

					if (ref.get() == listener) {
						ref.clear();
						iter.remove();
						// Stops at the first match, since adds never store duplicates.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Listeners are called over a copy of the list, so a callback may add or remove a
	 * listener on the same thread.
	 */
	public static void notifyWifiStateChange(NetworkInfo wifiInfo) {
		// The monitor is reentrant, so callbacks on this thread can add or remove listeners, while
		// other threads calling add or remove wait until every callback returns; wifiInfo must be
		// non-null.
		synchronized (mListeners) {
			for (WeakReference<WifiStateListener> ref : new ArrayList<WeakReference<WifiStateListener>>(mListeners)) {
				WifiStateListener listener = ref.get();
				if(listener != null) {
					listener.onWifiStateChanged(wifiInfo.getState());
				}
			}
		}
	}
}
