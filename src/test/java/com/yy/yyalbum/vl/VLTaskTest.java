/*
 * Drives VLTask through a LogTask that records its lifecycle and runs. The tests check a merging
 * delayed mode, termination with pending requests, pausing through setServicing and plain
 * one-by-one service.
 */
package com.yy.yyalbum.vl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tasks on thread 0, so the paused main looper decides when they run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VLTaskTest {
    private final List<String> mLog = new ArrayList<String>();

    private class LogTask extends VLTask {
        LogTask() {
            super(0);
        }

        LogTask(int mode, int delayInMs) {
            super(0, mode, delayInMs);
        }

        @Override
        protected void onCreate() {
            mLog.add("create");
        }

        @Override
        protected void onDestroy() {
            mLog.add("destroy");
        }

        @Override
        protected void doTask(Object param) {
            mLog.add("run " + param);
        }

        /**
         * Ends the current run as a success, which answers the handlers that the run served.
         */
        void finish() {
            notifyFinish(true, null, null);
        }
    }

    private VLResHandler handler(final String name) {
        return new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                mLog.add(name + (succeed ? " ok" : " " + errorCode()));
            }
        };
    }

    private static void idleMain(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aBurstMergesIntoOneDelayedRunAndTerminateWaitsForIt() {
        LogTask task = new LogTask(2, 1000);
        task.requestRun(1, handler("h1"));
        idleMain(500);
        task.requestRun(2, handler("h2"));
        assertTrue(mLog.isEmpty());
        // The run fires 1000 ms after the first request, so the second did not restart the delay,
        // and it gets only the latest param, 2.
        idleMain(500);
        assertEquals(Arrays.asList("create", "run 2"), mLog);

        // Asked during the run: held, then dropped by the terminate.
        task.requestRun(3, handler("h3"));
        // true means the terminate was accepted while run 2 is still going.
        assertTrue(task.requestTerminate(handler("terminated")));
        task.requestRun(4, handler("h4"));
        task.finish();
        idleMain(0);
        // On finish, the held requests 3 and 4 fail with -1 and the merged h1 and h2 succeed; then
        // the task is destroyed and the terminate handler is told.
        assertEquals(Arrays.asList("create", "run 2", "h3 -1", "h4 -1", "h1 ok", "h2 ok", "destroy", "terminated ok"), mLog);
        // A task already terminated refuses a second terminate.
        assertFalse(task.requestTerminate(handler("again")));

        mLog.clear();
        // wakeup makes the task usable again, as the fresh create below shows; with servicing off,
        // request 5 waits however long the looper idles.
        task.wakeup();
        task.setServicing(false);
        task.requestRun(5, null);
        idleMain(2000);
        assertTrue(mLog.isEmpty());
        task.setServicing(true);
        idleMain(1000);
        assertEquals(Arrays.asList("create", "run 5"), mLog);
    }

    @Test
    public void aTaskWithoutModeServesEachRequestInTurn() {
        // Without a mode each request runs by itself; finishing inside doTask lets the next one
        // start in the same idle, and create happens once.
        LogTask task = new LogTask() {
            @Override
            protected void doTask(Object param) {
                super.doTask(param);
                finish();
            }
        };
        task.requestRun(1, handler("h1"));
        task.requestRun(2, handler("h2"));
        idleMain(0);
        assertEquals(Arrays.asList("create", "run 1", "h1 ok", "run 2", "h2 ok"), mLog);
    }
}
