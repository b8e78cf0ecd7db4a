/*
 * Creates named threads for a thread pool. Each thread sets its Android process priority as soon
 * as it starts and then runs the task.
 */
package com.yy.yyalbum.file;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "name-n" and runs them at the given android.os.Process priority.
 */
public class PriorityThreadFactory implements ThreadFactory {
	private final String mName;
	private final int mPriority;
	/**
	 * Shared by all threads of this factory, so names go "name-1", "name-2" and so on without
	 * repeats, even across threads.
	 */
	private final AtomicInteger mNumber = new AtomicInteger(1);

	public PriorityThreadFactory(String name, int priority) {
		mName = name;
		mPriority = priority;
	}

	@Override
	public Thread newThread(final Runnable r) {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				// Must run inside the new thread, because setThreadPriority without a thread id
				// changes the calling thread.
				android.os.Process.setThreadPriority(mPriority);
				r.run();
			}
		}, mName + "-" + mNumber.getAndIncrement());
	}
}
