/*
 * Reports whether external storage is mounted and how many bytes it has in total and free. It also
 * turns system media broadcasts into callbacks. registerRecevier attaches one receiver per Context
 * and records it in sReceivers. Each broadcast that receiver gets calls notifyListeners, which
 * fans out to every listener held in sListeners. unRegisterReceiver, called with the same Context,
 * removes the receiver and unregisters it.
 */
package com.yy.yyalbum.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * External storage (SD card) state and size, plus mount/unmount notification.
 */
public final class ExternalStorageUtil {

	public interface ExternalStorageStateListener {
		void onExternalStorageStateChanged(boolean mounted);
	}

	private static final List<ExternalStorageStateListener> sListeners = new ArrayList<ExternalStorageStateListener>();
	private static final Map<Context, BroadcastReceiver> sReceivers = new HashMap<Context, BroadcastReceiver>();

	private ExternalStorageUtil() {
	}

	public static boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Bytes; 0 when no card is mounted. */
	public static long getExternalStorageTotalSize() {
		if (!isSDCardExist()) {
			return 0;
		}
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Block count times block size, both long, so large cards don't overflow: 1,000,000 blocks
		// of 4096 bytes give 4,096,000,000, beyond int range.
		return fs.getBlockCountLong() * fs.getBlockSizeLong();
	}

	/** Bytes; 0 when no card is mounted. */
	public static long getExternalStorageAvailableSize() {
		if (!isSDCardExist()) {
			return 0;
		}
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
	}

	public static void registerRecevier(Context context) {
		synchronized (sReceivers) {
			// A second call with the same Context returns here, so a context never holds two
			// receivers.
			if (sReceivers.containsKey(context)) {
				return;
			}
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					// Only ACTION_MEDIA_MOUNTED reports true; unmounted, removed, bad removal and
					// eject all report false.
					notifyListeners(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()));
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry a file: data URI, so without this scheme the filter would
			// match none of them.
			filter.addDataScheme("file");
			context.registerReceiver(receiver, filter);
			sReceivers.put(context, receiver);
		}
	}

	public static void unRegisterReceiver(Context context) {
		BroadcastReceiver receiver;
		synchronized (sReceivers) {
			// Taken out under the lock but unregistered outside it; a context that was never
			// registered is ignored.
			receiver = sReceivers.remove(context);
		}
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	public static void addExternalStorageStateListener(ExternalStorageStateListener listener) {
		synchronized (sListeners) {
			// Null and duplicate listeners are dropped, so each listener is called once per
			// broadcast.
			if (listener != null && !sListeners.contains(listener)) {
				sListeners.add(listener);
			}
		}
	}

	public static void removeExternalStorageStateListener(ExternalStorageStateListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	private static void notifyListeners(boolean mounted) {
		List<ExternalStorageStateListener> copy;
		synchronized (sListeners) {
			// Listeners run on a snapshot outside the lock, so a callback may add or remove
			// listeners without a ConcurrentModificationException.
			copy = new ArrayList<ExternalStorageStateListener>(sListeners);
		}
		for (ExternalStorageStateListener l : copy) {
			l.onExternalStorageStateChanged(mounted);
		}
	}
}
