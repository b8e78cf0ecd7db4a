package com.yy.yyalbum.vl;

/**
 * Completion callback with a result payload. Built with a thread id, handler() is posted to that
 * scheduler thread; built without one, it runs on the thread that completes it.
 */
public abstract class VLResHandler {
	/**
	 * -1 is not a scheduler thread id, which run 0 to 3.
	 */
	private static final int THREAD_CALLER = -1;

	private final int mThreadId;
	private Object mParam;
	private boolean mSucceed;
	private int mErrorCode;
	private String mErrorMsg;

	public VLResHandler() {
		this(THREAD_CALLER);
	}

	public VLResHandler(int threadId) {
		mThreadId = threadId;
	}

	public Object param() {
		return mParam;
	}

	public void setParam(Object param) {
		mParam = param;
	}

	public int errorCode() {
		return mErrorCode;
	}

	public String errorMsg() {
		return mErrorMsg;
	}

	public void handlerSuccess() {
		mSucceed = true;
		deliver(true);
	}

	/**
	 * Code -1 means cancelled.
	 */
	public void handlerError(int errorCode, String errorMsg) {
		mSucceed = false;
		mErrorCode = errorCode;
		mErrorMsg = errorMsg;
		deliver(false);
	}

	/**
	 * Completes this handler with the outcome of another one: its payload, and its success or its
	 * error code and message.
	 */
	protected void handler(VLResHandler src) {
		// Payload copied before completing, so handler(boolean) already sees it.
		mParam = src.mParam;
		if (src.mSucceed) {
			handlerSuccess();
		}
		else {
			handlerError(src.mErrorCode, src.mErrorMsg);
		}
	}

	private void deliver(final boolean succeed) {
		// Runs inline, on the thread that called handlerSuccess or handlerError.
		if (mThreadId == THREAD_CALLER) {
			handler(succeed);
			return;
		}
		// Outcome fields are stored before posting, so the posted call reads them; the canceled
		// flag is ignored.
		VLTaskScheduler.instance.schedule(0, mThreadId, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				handler(succeed);
			}
		});
	}

	protected abstract void handler(boolean succeed);
}
