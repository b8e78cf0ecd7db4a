/*
 * Sends messages through a DataSource and resends each one until a response with its expected URI
 * arrives or its timeout passes. send transmits at once, queues an EnsureItem and starts a check
 * task on the ReqThread handler. That task runs every second, drops expired items, resends due
 * ones and reposts itself until the queue is empty. The queue is guarded by its own lock, and the
 * task-running flag by the sender's monitor.
 */
package com.yy.sdk.proto;

import android.os.Handler;

import com.yy.sdk.req.ReqThread;
import com.yy.sdk.udata.YYTimeouts;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class EnsureSender {
    /**
     * Resend state for one message; all times are wall-clock milliseconds.
     */
    static class EnsureItem {
        public ByteBuffer msg;
        public int resUri;
        public long startTS;
        public long nextTS;
        public int timeout;
        public int resendCount;
    }

    private static final boolean EANBLE_LOG = false;
    private static final int CHECK_INTERNAL = 1000;
    private static final int DEF_RESEND_COUNT = 2;

    private DataSource mDataSource;
    private Handler mHandler;
    private LinkedList<EnsureItem> mEnsureQueue;
    private boolean mCheckTaskRunning;
    // Resends pending messages until their response arrives or they time out
    private Runnable mCheckTask = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            synchronized (mEnsureQueue) {
                for (Iterator<EnsureItem> it = mEnsureQueue.iterator(); it.hasNext();) {
                    EnsureItem item = it.next();
                    // Expiry is checked before resending, so an item whose next send falls exactly
                    // at expiry is dropped without that send.
                    if (item.startTS + item.timeout < now) {
                        it.remove();
                        continue;
                    }
                    if (item.nextTS < now) {
                        ((Buffer) item.msg).rewind();
                        mDataSource.send(item.msg);
                        // The interval is timeout / (resendCount + 1): with timeout 9000 and
                        // resendCount 2, the message goes out at 0, is resent after about 3000 and
                        // 6000 ms, and is dropped after 9000; resendCount 0 gives no resend.
                        item.nextTS += item.timeout / (item.resendCount + 1);
                    }
                }

                if (mEnsureQueue.isEmpty()) {
                    stopCheckTask();
                } else {
                    mHandler.postDelayed(mCheckTask, CHECK_INTERNAL);
                }
            }
        }
    };

    public EnsureSender(DataSource ds) {
        mHandler = ReqThread.handler();
        mEnsureQueue = new LinkedList<EnsureItem>();
        mDataSource = ds;
    }

    public void send(ByteBuffer msg, int resUri) {
        send(msg, resUri, YYTimeouts.IP_READ_TIMEOUT, DEF_RESEND_COUNT);
    }

    public void send(ByteBuffer msg, int resUri, int timeout, int resendCount) {
        mDataSource.send(msg);

        EnsureItem item = new EnsureItem();
        item.msg = msg;
        item.resUri = resUri;
        item.startTS = System.currentTimeMillis();
        item.timeout = timeout;
        item.resendCount = resendCount;
        item.nextTS = item.startTS + item.timeout / (item.resendCount + 1);

        synchronized (mEnsureQueue) {
            mEnsureQueue.add(item);
        }
        // Posts the task only if it is not already running, so repeated sends share one check
        // loop.
        startCheckTask();
    }

    /**
     * Removes every queued item waiting for this URI; if the queue is then empty, the check task
     * stops itself on its next run.
     */
    public void onRes(int resUri) {
        long now = System.currentTimeMillis();
        synchronized (mEnsureQueue) {
            for (Iterator<EnsureItem> it = mEnsureQueue.iterator(); it.hasNext();) {
                EnsureItem item = it.next();
                if (item.resUri == resUri) {
                    it.remove();
                }
            }
        }
    }

    public void reset() {
        synchronized (mEnsureQueue) {
            mEnsureQueue.clear();
        }
        stopCheckTask();
    }

    synchronized private void startCheckTask() {
        if (!mCheckTaskRunning) {
            mHandler.postDelayed(mCheckTask, CHECK_INTERNAL);
            mCheckTaskRunning = true;
        }
    }

    synchronized private void stopCheckTask() {
        mHandler.removeCallbacks(mCheckTask);
        mCheckTaskRunning = false;
    }
}
