/*
 * Checks that a caller blocked in submitWork is released with a CancellationException, and that
 * its work never runs, when the queue is flushed or the thread stopped. The helper keeps the
 * thread busy on a latch and queues a blocking submission from a second thread. It waits until
 * that thread is parked, drops the queue, and only then frees the latch.
 */
package oracle.retail.xstore.hardware.service.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ProcessingThreadTest {
    /** While the thread is busy, a blocking submission waits in the queue; argDrop must release its submitter. */
    private static void assertQueuedSubmitterIsReleasedBy(Consumer<ProcessingThread> argDrop) throws Exception {
        ProcessingThread thread = new ProcessingThread("test");
        thread.start();
        CountDownLatch busy = new CountDownLatch(1);
        thread.submitWork(() -> {
            try {
                busy.await();
            } catch (InterruptedException ex) {
                // flushed or stopped
            }
        }, false);
        AtomicBoolean ran = new AtomicBoolean();
        // The FutureTask wraps the blocking submitWork call, so an exception thrown out of it
        // reaches the test through get, as the cause of an ExecutionException.
        FutureTask<Void> submit = new FutureTask<>(() -> thread.submitWork(() -> ran.set(true), true), null);
        Thread submitter = new Thread(submit);
        submitter.start();
        // Waits until the submitter is parked, so the drop happens while its work is queued; the
        // isAlive check ends the loop if submitWork returns or throws first.
        while (submitter.isAlive() && submitter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }

        argDrop.accept(thread);
        // Freed only after the drop, so the queued work cannot start before it is removed.
        busy.countDown();
        // The five-second limit stops a submitter that is never released from hanging the test;
        // the TimeoutException that get then throws fails assertThrows.
        ExecutionException ex = assertThrows(ExecutionException.class, () -> submit.get(5, TimeUnit.SECONDS));
        assertInstanceOf(CancellationException.class, ex.getCause());
        assertFalse(ran.get());
    }

    @Test
    void flushingOrStoppingReleasesAWaitingBlockingSubmitter() throws Exception {
        assertQueuedSubmitterIsReleasedBy(ProcessingThread::flushWork);
        assertQueuedSubmitterIsReleasedBy(ProcessingThread::stopWork);
    }
}
