/*
 * Exercises the VL scheduling classes under Robolectric, where the main looper is paused and
 * idleMain advances its clock, so the tests decide when thread 0 work runs. One test orders
 * scheduled and canceled blocks, and one checks on which looper a VLResHandler delivers. Two more
 * check VLMessageManager broadcasts and the VLAsynHandlers join. Callbacks append to mLog, and the
 * order of its entries is what the tests assert.
 */
package com.yy.yyalbum.vl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VLSchedulerTest {
    /**
     * JUnit builds a new instance per test, so each test starts with an empty log.
     */
    private final List<String> mLog = Collections.synchronizedList(new ArrayList<String>());

    private VLBlock block(final String name) {
        return new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                mLog.add(canceled ? name + ":canceled" : name);
            }
        };
    }

    private static void idleMain(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void blocksRunPostedInTimeOrderAndCancelNotifiesOnlyWhenAsked() {
        // schedule takes the delay in ms, then the thread index, where 0 is the main thread.
        VLTaskScheduler s = VLTaskScheduler.instance;
        s.schedule(100, 0, block("late"));
        s.schedule(0, 0, block("a"));
        s.run(0, block("b"));
        VLBlock quiet = s.schedule(50, 0, block("quiet"));
        VLBlock loud = s.schedule(50, 0, block("loud"));
        s.cancel(quiet, false);
        s.cancel(loud, true);
        // Nothing runs before the looper is idled, not even zero-delay or run blocks.
        assertTrue(mLog.isEmpty());

        idleMain(0);
        // Blocks due at the same time run in posting order; quiet vanishes silently, while loud is
        // still processed with canceled set because its cancel asked to notify.
        assertEquals(Arrays.asList("a", "b", "loud:canceled"), mLog);
        idleMain(100);
        assertEquals(Arrays.asList("a", "b", "loud:canceled", "late"), mLog);

        // A block that already ran, or was never scheduled, is left alone.
        s.cancel(loud, true);
        s.cancel(block("never"), true);
        idleMain(100);
        assertEquals(4, mLog.size());
    }

    @Test
    public void resHandlerDeliversOnItsThreadOrOnTheCallersWithoutOne() throws Exception {
        final Looper[] seen = new Looper[3];
        // Two deliveries happen off the main thread; the thread 0 one waits for idleMain.
        final CountDownLatch workerDone = new CountDownLatch(2);
        final VLResHandler onMain = new VLResHandler(0) {
            @Override
            protected void handler(boolean succeed) {
                seen[0] = Looper.myLooper();
            }
        };
        final VLResHandler onTwo = new VLResHandler(2) {
            @Override
            protected void handler(boolean succeed) {
                seen[1] = Looper.myLooper();
                workerDone.countDown();
            }
        };
        // Without a thread index, delivery happens on the thread that completes the handler, here
        // worker thread 3 where the block runs.
        final VLResHandler inline = new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                seen[2] = Looper.myLooper();
                workerDone.countDown();
            }
        };
        VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {
            @Override
            protected void process(boolean canceled) {
                onMain.setParam(7);
                onMain.handlerSuccess();
                onTwo.handlerError(-1, "canceled");
                inline.handlerSuccess();
            }
        });
        assertTrue(workerDone.await(60, TimeUnit.SECONDS));
        assertSame(VLTaskScheduler.instance.getHandler(2).getLooper(), seen[1]);
        assertSame(VLTaskScheduler.instance.getHandler(3).getLooper(), seen[2]);
        assertEquals(-1, onTwo.errorCode());

        // The thread 0 delivery was posted to the paused main looper, so it runs only now.
        idleMain(0);
        assertSame(Looper.getMainLooper(), seen[0]);
        assertEquals(7, onMain.param());
    }

    @Test
    public void broadcastReachesEveryListenerOnTheCallingThreadBeforeDone() {
        VLMessageManager mm = new VLMessageManager();
        final VLMessageManager.VLMessageHandler a = new VLMessageManager.VLMessageHandler() {
            @Override
            public void onMessage(int msgId, Object msgParam) {
                mLog.add("a" + msgId + msgParam);
            }
        };
        VLMessageManager.VLMessageHandler b = new VLMessageManager.VLMessageHandler() {
            @Override
            public void onMessage(int msgId, Object msgParam) {
                mLog.add("b" + msgId + msgParam);
            }
        };
        mm.registerMessageHandler(a, 1, 2);
        // Registering a again for id 1 must not double the delivery: a1x appears once.
        mm.registerMessageHandler(a, 1);
        mm.registerMessageHandler(b, 1);
        // Delivery is synchronous: both listeners and then the done handler have run before
        // broadcastMessage returns, with no idling.
        mm.broadcastMessage(1, "x", new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                mLog.add("done");
            }
        });
        assertEquals(Arrays.asList("a1x", "b1x", "done"), mLog);

        mm.unregisterMessageHandler(a);
        // A second unregister of the same handler is ignored; a is now gone for ids 1 and 2, and a
        // null done handler is accepted.
        mm.unregisterMessageHandler(a);
        mm.broadcastMessage(2, "y", null);
        mm.broadcastMessage(1, "z", null);
        assertEquals(Arrays.asList("a1x", "b1x", "done", "b1z"), mLog);
    }

    @Test
    public void asynHandlersFinishOnceEveryRegisteredHandlerHasCompleted() {
        VLMessageManager.VLAsynHandlers join = new VLMessageManager.VLAsynHandlers();
        VLResHandler early = join.registerHandler(0);
        // Every registered handler must complete before the join's final handler fires.
        VLResHandler late = join.registerHandler(0);
        // Completed before process, as a listener does when it has nothing to wait for.
        early.handlerSuccess();
        join.process(new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                mLog.add("all done");
            }
        });
        // early alone is not enough, so even after idling nothing is logged.
        idleMain(0);
        assertTrue(mLog.isEmpty());
        late.handlerSuccess();
        idleMain(0);
        assertEquals(Arrays.asList("all done"), mLog);

        // With nothing registered, process calls its handler at once on the calling thread, before
        // any idling.
        new VLMessageManager.VLAsynHandlers().process(new VLResHandler() {
            @Override
            protected void handler(boolean succeed) {
                mLog.add("none to wait for");
            }
        });
        assertEquals(2, mLog.size());
    }
}
