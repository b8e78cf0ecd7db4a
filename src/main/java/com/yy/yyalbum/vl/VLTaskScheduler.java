package com.yy.yyalbum.vl;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs VLBlocks on four threads: 0 is the main thread, 1 to 3 are serial background threads
 * (1 prepares UI data, 2 is the general worker, 3 takes long jobs and may block).
 */
public class VLTaskScheduler {
	public static final VLTaskScheduler instance = new VLTaskScheduler();

	private static final int THREAD_COUNT = 4;

	private final Handler[] mHandlers = new Handler[THREAD_COUNT];

	private VLTaskScheduler() {
	}

	/**
	 * Threads are created on first use; the main thread's handler is bound to the main looper
	 * whichever thread asks first.
	 */
	public synchronized Handler getHandler(int threadId) {
		// threadId must be 0 to 3; the lock makes sure each background thread is started once.
		Handler handler = mHandlers[threadId];
		if (handler == null) {
			if (threadId == 0) {
				handler = new Handler(Looper.getMainLooper());
			}
			else {
				HandlerThread thread = new HandlerThread("VLTaskScheduler-" + threadId);
				thread.start();
				handler = new Handler(thread.getLooper());
			}
			mHandlers[threadId] = handler;
		}
		return handler;
	}

	/**
	 * Posts block.process(false) to the thread after delayInMs and returns the block, so callers can
	 * keep it for cancel.
	 */
	public VLBlock schedule(int delayInMs, int threadId, final VLBlock block) {
		synchronized (block) {
			block.mSchedThreadId = threadId;
			// Counts posts still queued; cancel sets it to 0.
			block.mSchedPending++;
		}
		getHandler(threadId).postAtTime(new Runnable() {
			@Override
			public void run() {
				synchronized (block) {
					// Cancelled after it was taken off the queue: cancel has already decided.
					if (block.mSchedPending == 0) return;
					block.mSchedPending--;
				}
				block.process(false);
			}
		}, block, SystemClock.uptimeMillis() + delayInMs);
		return block;
	}

	/**
	 * Always posted, even when called on that thread.
	 */
	public void run(int threadId, VLBlock block) {
		schedule(0, threadId, block);
	}

	/**
	 * Removes the block's waiting posts. Only a block that was still waiting is notified, with
	 * process(true) on its own thread; a block that already ran or was never scheduled is left
	 * alone.
	 */
	public void cancel(final VLBlock block, boolean notify) {
		Handler handler;
		synchronized (block) {
			// Reading and zeroing under the block's lock means a post and a cancel never both act
			// on one post.
			if (block.mSchedPending == 0) return;
			block.mSchedPending = 0;
			handler = getHandler(block.mSchedThreadId);
		}
		handler.removeCallbacksAndMessages(block);
		if (notify) {
			// Posted without the token, so a later cancel of the same block cannot remove the
			// notice.
			handler.post(new Runnable() {
				@Override
				public void run() {
					block.process(true);
				}
			});
		}
	}
}
