/*
 * Base for one request/response exchange over a DataSource. run builds the payload with
 * getReqData. With no response URI it sends the payload and expects no reply; otherwise it
 * registers itself as the handler for the response URI, sends, and arms a timeout. Replies reach
 * the subclass's handleData through onData, and a true result or the timeout firing unregisters
 * the handler and cancels the timer. Outcomes reach the ResultListener through notifyResult, on
 * the main thread when requested.
 */
package com.yy.sdk.req;

import android.os.Handler;
import android.os.Looper;

import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.udata.YYTimeouts;

import java.nio.ByteBuffer;

public abstract class ReqBase implements UriDataHandler, Runnable {
    protected DataSource mDataSource;
    protected int mReqUri;
    protected int mResUri;

    protected ResultListener mResultListener;
    /**
     * When true, listener callbacks are posted to the main looper instead of running on the
     * calling thread.
     */
    protected boolean mCBInMainThread;

    protected Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Time to wait for the reply in milliseconds, passed to postDelayed; setTimeout only takes
     * effect if it is called before run.
     */
    private int mTimeout = YYTimeouts.IP_READ_TIMEOUT;

    public abstract int reqSeq();
    protected abstract ByteBuffer getReqData();
    protected abstract boolean handleData(int uri, ByteBuffer data, boolean isEncrypted);

    public ReqBase(DataSource dataSource, int reqUri, int resUri, ResultListener l, boolean cbInMainthread) {
        mDataSource = dataSource;
        mReqUri = reqUri;
        mResUri = resUri;

        mResultListener = l;
        mCBInMainThread = cbInMainthread;
    }

    /**
     * Does nothing when no listener was given.
     */
    public void notifyResult(final int reason) {
        if (mResultListener != null) {
            if (mCBInMainThread) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doNotifyResult(reason);
                    }
                });
            } else {
                doNotifyResult(reason);
            }
        }
    }

    private void doNotifyResult(int reason) {
        // 200 is the only success code; any other code goes to onOpFailed unchanged.
        if (reason == 200) {
            mResultListener.onOpSuccess();

        } else {
            mResultListener.onOpFailed(reason);
        }
    }

	/**
	 * Created lazily on the thread that first starts a timeout, so the timeout task runs on that
	 * thread's looper. That thread must have a Looper, such as the one behind ReqThread.handler().
	 */
	private Handler mHandler;
	private Runnable mTimeoutTask = new Runnable() {
		@Override
		public void run() {
			onTimeout();
		}
	};

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

	@Override
	public void run() {
        ByteBuffer bb = getReqData();
        // A null payload fails the request with code 8 without touching the DataSource.
        if (bb == null) {
            notifyResult(8);
        } else {
            if (mDataSource.isConnected()) {
                // A response URI of 0 means no reply is expected, so no handler or timeout is set
                // up and no result is reported.
                if (mResUri != 0) {
                    // The handler is registered before sending so that a fast reply is not missed.
                    mDataSource.regUriHandler(mResUri, this);
                    mDataSource.ensureSend(bb, mResUri);
                    startTimeoutCheck(mTimeout);
                } else {
                    mDataSource.send(bb);
                }

            } else {
                // Not connected: fails with code 11 and sends nothing.
                notifyResult(11);
            }
		}
	}

    private void reset() {
        mDataSource.unregUriHandler(mResUri, this);
        stopTimeoutCheck();
	}

    /**
     * Subclasses may override this to change what a timeout reports; the default reports code 13.
     */
    protected void handleTimeout() {
        notifyResult(13);
    }

	public void onTimeout() {
        handleTimeout();
        // Cleanup runs after the failure has been reported.
        reset();
    }

	private void startTimeoutCheck(long delay) {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mHandler.postDelayed(mTimeoutTask, delay);
	}

	private void stopTimeoutCheck() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mTimeoutTask);
		}
	}

    @Override
    public void onData(int uri, ByteBuffer data, boolean isEncrypted) {
        // handleData returns false to keep waiting, for example on a reply it does not match; only
        // true ends the request and cancels the timeout.
        if (handleData(uri, data, isEncrypted)) {
            reset();
        }
    }

}
