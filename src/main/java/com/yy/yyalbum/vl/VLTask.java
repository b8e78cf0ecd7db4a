package com.yy.yyalbum.vl;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A re-runnable job bound to one scheduler thread. requestRun asks for a run; doTask ends each run
 * with notifyFinish, which completes the handlers of the requests it served, or with notifyRerun,
 * which runs doTask again.
 *
 * Built with only a thread, every request is queued and served by a run of its own, with its own
 * param. Built with a mode and a delay, a run starts delayInMs after it is requested and all
 * requests that arrive meanwhile, or during the current run, are merged into the next one (the
 * latest param wins).
 *
 * requestTerminate stops the task until wakeup(); onCreate runs before the first doTask after
 * construction or wakeup, onDestroy when the task is terminated.
 */
public abstract class VLTask {
	private static class Request {
		Object mParam;
		ArrayList<VLResHandler> mHandlers = new ArrayList<VLResHandler>();
	}

	private final int mThreadId;
	private final int mMode;
	private int mDelay;

	private boolean mAwake = true;
	private boolean mServicing = true;
	private boolean mCreated;
	private boolean mTerminating;
	private Request mRunning;
	private VLBlock mStartBlock;
	private final LinkedList<Request> mPending = new LinkedList<Request>();
	private final ArrayList<VLResHandler> mTerminateHandlers = new ArrayList<VLResHandler>();

	public VLTask(int threadId) {
		this(threadId, 0, 0);
	}

	public VLTask(int threadId, int mode, int delayInMs) {
		mThreadId = threadId;
		mMode = mode;
		mDelay = delayInMs;
	}

	protected abstract void doTask(Object param);

	protected void onCreate() {
	}

	protected void onDestroy() {
	}

	public void setDelay(int delayInMs) {
		synchronized (this) {
			mDelay = delayInMs;
		}
	}

	/**
	 * While not servicing, requests are kept but no run starts.
	 */
	public void setServicing(boolean servicing) {
		synchronized (this) {
			mServicing = servicing;
			startIfReady();
		}
	}

	/**
	 * Refused with error -1 while terminated.
	 */
	public void requestRun(Object param, VLResHandler resHandler) {
		synchronized (this) {
			if (mAwake) {
				// Mode 0 gives every request its own run; otherwise it merges into the last
				// pending request. During a run the pending list may be empty, so a new request
				// forms the next run rather than joining the current one.
				Request req = (mMode == 0 || mPending.isEmpty()) ? null : mPending.getLast();
				if (req == null) {
					req = new Request();
					mPending.add(req);
				}
				req.mParam = param;
				if (resHandler != null) {
					req.mHandlers.add(resHandler);
				}
				startIfReady();
				return;
			}
		}
		// Refused outside the lock so the handler may call back into this task.
		if (resHandler != null) {
			resHandler.handlerError(-1, "task terminated");
		}
	}

	/**
	 * Drops the pending requests (their handlers get error -1) and refuses new ones until wakeup().
	 * Returns true when a run is in progress: resHandler is completed after it ends and onDestroy
	 * has run. Returns false when there is nothing to wait for; resHandler is then never called.
	 */
	public boolean requestTerminate(VLResHandler resHandler) {
		ArrayList<Request> dropped;
		boolean running;
		synchronized (this) {
			mAwake = false;
			if (mStartBlock != null) {
				// Dropped without notify, so no queued start runs after terminate.
				VLTaskScheduler.instance.cancel(mStartBlock, false);
				mStartBlock = null;
			}
			dropped = new ArrayList<Request>(mPending);
			mPending.clear();
			running = mRunning != null;
			if (running) {
				mTerminating = true;
				if (resHandler != null) {
					mTerminateHandlers.add(resHandler);
				}
			}
			else {
				// Nothing is running: onDestroy, if onCreate ran, is posted now and resHandler is
				// not kept.
				destroyIfCreated(null);
			}
		}
		// Failed outside the lock so their handlers may call back into this task.
		fail(dropped, -1, "task terminated");
		return running;
	}

	public void wakeup() {
		synchronized (this) {
			if (mAwake) return;
			mAwake = true;
			startIfReady();
		}
	}

	/**
	 * Ends the run: the handlers of the requests it served get result as param, then success or
	 * the error message.
	 */
	protected void notifyFinish(boolean succeed, Object result, String errMsg) {
		Request done;
		synchronized (this) {
			done = mRunning;
			endRun();
		}
		// A finish with no run in progress does nothing.
		if (done == null) return;
		for (VLResHandler handler : done.mHandlers) {
			handler.setParam(result);
			if (succeed) {
				handler.handlerSuccess();
			}
			else {
				handler.handlerError(-2, errMsg);
			}
		}
	}

	/**
	 * Ends this round without completing the handlers and calls doTask(param) again, posted so
	 * other work on the thread can run in between. A terminate requested meanwhile ends the run
	 * instead, failing its handlers with -1.
	 */
	protected void notifyRerun(final Object param) {
		Request done = null;
		synchronized (this) {
			// A rerun outside a run is ignored.
			if (mRunning == null) return;
			if (mTerminating) {
				done = mRunning;
				endRun();
			}
			else {
				// mRunning stays set, so no queued request starts before the rerun.
				VLTaskScheduler.instance.schedule(0, mThreadId, new VLBlock() {
					@Override
					protected void process(boolean canceled) {
						doTask(param);
					}
				});
			}
		}
		if (done != null) {
			ArrayList<Request> list = new ArrayList<Request>();
			list.add(done);
			fail(list, -1, "task terminated");
		}
	}

	protected <T> T getModel(Class<T> modelClass) {
		return VLApplication.instance().getModel(modelClass);
	}

	protected void broadcastMessage(int msgId, Object msgParam, VLResHandler resHandler) {
		VLApplication.instance().getMessageManager().broadcastMessage(msgId, msgParam, resHandler);
	}

	// Called with the lock held.
	private void startIfReady() {
		if (!mAwake || !mServicing || mRunning != null || mStartBlock != null || mPending.isEmpty()) {
			return;
		}
		// Only merging mode waits the delay; mode 0 starts at once. mStartBlock keeps at most one
		// start queued.
		mStartBlock = VLTaskScheduler.instance.schedule(mMode == 0 ? 0 : mDelay, mThreadId, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				Request req;
				boolean create;
				synchronized (VLTask.this) {
					// A start block cancelled after it left the queue still runs; this check drops
					// it.
					if (mStartBlock != this) return;
					mStartBlock = null;
					// State may have changed since scheduling, e.g. servicing turned off, so the
					// conditions are checked again.
					if (!mAwake || !mServicing || mRunning != null || mPending.isEmpty()) return;
					req = mPending.removeFirst();
					mRunning = req;
					create = !mCreated;
					mCreated = true;
				}
				// onCreate and doTask run outside the lock so they may request, finish or rerun.
				if (create) {
					onCreate();
				}
				doTask(req.mParam);
			}
		});
	}

	// Called with the lock held. onDestroy runs on the task's thread, then the handlers complete.
	private void destroyIfCreated(final ArrayList<VLResHandler> handlers) {
		final boolean created = mCreated;
		// Cleared so the first run after wakeup calls onCreate again.
		mCreated = false;
		// Nothing to destroy or complete, so nothing is posted.
		if (!created && (handlers == null || handlers.isEmpty())) return;
		VLTaskScheduler.instance.schedule(0, mThreadId, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				if (created) {
					onDestroy();
				}
				if (handlers != null) {
					for (VLResHandler handler : handlers) {
						handler.handlerSuccess();
					}
				}
			}
		});
	}

	// Called with the lock held. A terminate requested during the run takes effect now, even if
	// the task was woken again meanwhile.
	private void endRun() {
		mRunning = null;
		if (mTerminating) {
			mTerminating = false;
			ArrayList<VLResHandler> handlers = new ArrayList<VLResHandler>(mTerminateHandlers);
			mTerminateHandlers.clear();
			destroyIfCreated(handlers);
		}
		// Starts the next pending request, e.g. one queued after wakeup.
		startIfReady();
	}

	private static void fail(ArrayList<Request> requests, int errorCode, String errorMsg) {
		for (Request req : requests) {
			for (VLResHandler handler : req.mHandlers) {
				handler.handlerError(errorCode, errorMsg);
			}
		}
	}
}
