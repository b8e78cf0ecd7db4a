/*
 * Runs one shared background thread that multiplexes every channel's socket through a single NIO
 * Selector. getInstance lazily creates the singleton. add starts the thread on first use and
 * registers a NIORunnable's channel, attaching the runnable to its key. run selects with a
 * one-second timeout and dispatches readable keys to onRead and connectable keys to onConnected.
 * tryStop shuts down the thread and the selector only when no keys remain. mSelectorGuard makes
 * registration and the select loop take turns, because register blocks while the selector is
 * inside select.
 */
package com.yy.sdk.network;

import com.yy.yyalbum.vl.VLDebug;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class NIORunner implements Runnable {
    public static final int LOOP_INTERVAL = 1000;
    private static NIORunner mNIORunner = null;
    private volatile boolean mRunning;
    private volatile Selector mSelector;
    private ReentrantLock mSelectorGuard = new ReentrantLock();
    private volatile Thread mThread;

    public static synchronized NIORunner getInstance() {
        NIORunner nIORunner;
        synchronized (NIORunner.class) {
            if (mNIORunner == null) {
                mNIORunner = new NIORunner();
            }
            nIORunner = mNIORunner;
        }
        return nIORunner;
    }

    /**
     * Opens the selector and starts the thread at most once. If the open fails, mThread stays
     * null, add then logs and skips registration, and the next add tries again.
     */
    private synchronized void ensureStart() {
        if (this.mThread == null) {
            try {
                this.mSelector = Selector.open();
            } catch (Exception e) {
                VLDebug.logE("NIO selector.open", e);
                this.mRunning = false;
                return;
            }
            this.mThread = new Thread(this);
            this.mThread.setName("sdk-NetLoop");
            VLDebug.logI("NIO selector thread starting...");
            this.mRunning = true;
            this.mThread.start();
        }
    }

    public synchronized void tryStop() {
        if (this.mThread != null) {
            // Holding the guard while waking the selector keeps run from re-entering select while
            // the key set is checked.
            this.mSelectorGuard.lock();
            this.mSelector.wakeup();
            if (this.mSelector.keys().isEmpty()) {
                this.mSelectorGuard.unlock();
                this.mRunning = false;
                // Clearing mRunning and interrupting lets run leave its loop. join waits for that
                // before the selector is closed, so run is not left selecting on a closed
                // selector.
                this.mThread.interrupt();
                try {
                    this.mThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.mThread = null;
                try {
                    this.mSelector.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                this.mSelector = null;
            } else {
                this.mSelectorGuard.unlock();
                VLDebug.logW("NIO selector still running");
            }
        }
    }

    public void add(NIORunnable runnable, int options) {
        ensureStart();
        if (runnable == null) {
            VLDebug.logE("null NIORunnable");
        } else if (this.mSelector == null) {
            VLDebug.logE("mSelector is not started yet");
        } else {
            this.mSelectorGuard.lock();
            try {
                // wakeup makes a blocked select return, so register does not wait up to the
                // one-second interval; run then blocks on the guard until registration finishes.
                this.mSelector.wakeup();
                // options are SelectionKey interest bits: TCP passes 8 (OP_CONNECT) and UDP passes
                // 1 (OP_READ).
                runnable.channel().register(this.mSelector, options, runnable);
            } catch (ClosedChannelException e) {
                e.printStackTrace();
            } finally {
                this.mSelectorGuard.unlock();
            }
        }
    }

    public void run() {
        VLDebug.logI("NIO selector thread started");
        while (this.mRunning) {
            // Wait for any pending registration in add() to finish before selecting again.
            this.mSelectorGuard.lock();
            this.mSelectorGuard.unlock();
            try {
                try {
                    this.mSelector.select(1000);
                } catch (CancelledKeyException e) {
                    continue;
                }
                SelectionKey key;
                Set<SelectionKey> keys = this.mSelector.selectedKeys();
                Iterator<SelectionKey> it = keys.iterator();
                while (it.hasNext()) {
                    try {
                        key = (SelectionKey) it.next();
                        NIORunnable runnable = (NIORunnable) key.attachment();
                        if (runnable != null) {
                            if (!key.isValid()) {
                                continue;
                            } else {
                                if (key.isReadable()) {
                                    runnable.onRead();
                                }
                                // Validity is checked again after onRead, because onRead can close
                                // the channel and cancel its key.
                                if (!key.isValid()) {
                                    continue;
                                } else {
                                    // When onConnected returns true, the channel is re-registered
                                    // with interest 1 (OP_READ), which replaces the connect
                                    // interest. False keeps the connect interest, so the key is
                                    // selected again.
                                    if (key.isConnectable() && runnable.onConnected()) {
                                        runnable.channel().register(this.mSelector, 1, runnable);
                                    }
                                }
                            }
                        } else {
                            continue;
                        }
                    } finally {
                        // Each handled key must be removed from the selected set; otherwise the
                        // next select would report it again.
                        it.remove();
                    }
                }
            } catch (Exception e2) {
                // Any other exception in a round is logged, and the loop carries on with the next
                // round.
                VLDebug.logEx(Thread.currentThread(), e2);
            }
        }
        this.mRunning = false;
        VLDebug.logI("NIO selector thread stopped");
    }
}
