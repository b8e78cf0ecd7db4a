package com.yy.yyalbum.vl;

/**
 * A unit of work for VLTaskScheduler. process(false) when it runs as scheduled, process(true) when
 * it is cancelled with notify.
 */
public abstract class VLBlock {
	// Scheduler bookkeeping, guarded by the block itself: the thread it was last scheduled on and
	// how many of its posts are still waiting.
	int mSchedThreadId;
	int mSchedPending;

	/**
	 * The blocks VLActivity posts ignore canceled and do their work either way.
	 */
	protected abstract void process(boolean canceled);
}
