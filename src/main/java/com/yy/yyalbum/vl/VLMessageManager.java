package com.yy.yyalbum.vl;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * App-wide messages by id. A broadcast reaches every handler registered for the id on the
 * broadcasting thread, and only then completes the done handler.
 */
public class VLMessageManager {

	public interface VLMessageHandler {
		void onMessage(int msgId, Object msgParam);
	}

	/**
	 * A join for async work started by the listeners of one message: each listener takes a handler
	 * and completes it when its work is done; process() completes allDone once all have.
	 */
	public static class VLAsynHandlers {
		private int mRegistered;
		private int mCompleted;
		private VLResHandler mAllDone;

		public VLResHandler registerHandler(int threadId) {
			synchronized (this) {
				mRegistered++;
			}
			return new VLResHandler(threadId) {
				@Override
				protected void handler(boolean succeed) {
					synchronized (VLAsynHandlers.this) {
						mCompleted++;
					}
					checkDone();
				}
			};
		}

		/**
		 * Handlers may complete before this is called, so completions are counted rather than
		 * waited for.
		 */
		public void process(VLResHandler allDone) {
			synchronized (this) {
				mAllDone = allDone;
			}
			checkDone();
		}

		private void checkDone() {
			VLResHandler allDone = null;
			synchronized (this) {
				// With no handler registered, process completes allDone at once (0 >= 0); handlers
				// registered after that are not waited for.
				if (mAllDone != null && mCompleted >= mRegistered) {
					allDone = mAllDone;
					// Cleared so allDone completes at most once.
					mAllDone = null;
				}
			}
			// Completed outside the lock so allDone may call back into this object.
			if (allDone != null) {
				allDone.handlerSuccess();
			}
		}
	}

	private final SparseArray<ArrayList<VLMessageHandler>> mHandlers = new SparseArray<ArrayList<VLMessageHandler>>();

	public synchronized void registerMessageHandler(VLMessageHandler handler, int... msgIds) {
		for (int msgId : msgIds) {
			ArrayList<VLMessageHandler> list = mHandlers.get(msgId);
			if (list == null) {
				list = new ArrayList<VLMessageHandler>();
				mHandlers.put(msgId, list);
			}
			// A handler registered twice for an id still gets each message once.
			if (!list.contains(handler)) {
				list.add(handler);
			}
		}
	}

	public synchronized void unregisterMessageHandler(VLMessageHandler handler) {
		for (int i = 0; i < mHandlers.size(); i++) {
			// Empty lists are kept; broadcast treats them like an id with no handlers.
			mHandlers.valueAt(i).remove(handler);
		}
	}

	public void broadcastMessage(int msgId, Object msgParam, VLResHandler resHandler) {
		// A snapshot, so handlers may register or unregister while the message is delivered.
		ArrayList<VLMessageHandler> handlers;
		synchronized (this) {
			ArrayList<VLMessageHandler> list = mHandlers.get(msgId);
			handlers = list == null ? new ArrayList<VLMessageHandler>() : new ArrayList<VLMessageHandler>(list);
		}
		for (VLMessageHandler handler : handlers) {
			// Handlers run outside the lock, so they may broadcast, register or unregister without
			// deadlock.
			handler.onMessage(msgId, msgParam);
		}
		if (resHandler != null) {
			resHandler.handlerSuccess();
		}
	}
}
