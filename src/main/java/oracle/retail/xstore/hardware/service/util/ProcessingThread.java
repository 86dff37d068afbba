/*
 * Runs submitted Runnables one at a time, in submission order, on a single daemon thread fed by an
 * unbounded queue. Callers either queue work and return, or block until their task finishes and
 * receive its unchecked failure. A shared stop flag, together with interrupts, ends the loop.
 * Queued tasks that have not started are dropped on flush and on exit, and blocking ones are
 * cancelled.
 */
package oracle.retail.xstore.hardware.service.util;

import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessingThread extends Thread {
    private static final Logger LOG = LogManager.getLogger(ProcessingThread.class);

    private final BlockingQueue<Runnable> _work = new LinkedBlockingQueue<>();
    /**
     * Checked on each loop pass and after an interrupt; once stopWork clears it, nothing sets it
     * again, so a stopped thread does not resume.
     */
    private final AtomicBoolean _keepGoing = new AtomicBoolean(true);

    public ProcessingThread(String argName) {
        super(argName);
        this.setDaemon(true);
    }

    public void flushWork() {
        flushWork(true);
    }

    /**
     * Drops queued tasks that have not started; a dropped blocking submission is cancelled, so its
     * submitter stops waiting. The interrupt targets the task in progress or the wait for new work.
     */
    public void flushWork(boolean argInterrupt) {
        LOG.debug(() -> "Flushing current work queue of thread '" + getName() + "'.");
        cancelQueuedWork();
        if (argInterrupt) {
            LOG.debug(() -> "Interrupting processing thread '" + getName() + "'.");
            interrupt();
        }
    }

    @Override
    public void run() {
        while (_keepGoing.get()) {
            try {
                LOG.debug(() -> "Processing task '" + getName() + "' waiting for new work ... ");
                Runnable work = _work.take();
                LOG.debug(() -> "Processing task '" + getName() + "' starting work.");
                work.run();
                LOG.debug(() -> "Processing task '" + getName() + "' finished work.");
            } catch (Throwable ex) {
                if (Throwables.getRootCause(ex) instanceof InterruptedException) {
                    LOG.debug("Processing thread '" + getName() + "' was interrupted.  Will resume?: {}", _keepGoing.get());
                    if (_keepGoing.get()) {
                        // Clearing the interrupt status lets the next take() wait normally instead
                        // of throwing again at once.
                        Thread.interrupted();
                    }
                } else {
                    LOG.error("CAUGHT EXCEPTION", ex);
                }
            }
        }
        // Tasks still queued here never run, and cancelling them makes a blocked submitter's get()
        // throw CancellationException.
        cancelQueuedWork();
        LOG.info(() -> "Processing thread '" + getName() + "' is exiting.");
    }

    private void cancelQueuedWork() {
        List<Runnable> dropped = new ArrayList<>();
        _work.drainTo(dropped);
        dropped.stream().filter(Future.class::isInstance).forEach(work -> ((Future<?>) work).cancel(false));
    }

    public void stopWork() {
        stopWork(true);
    }

    public void stopWork(boolean argInterrupt) {
        LOG.debug(() -> "Setting stop flag for processing thread '" + getName() + "'.");
        _keepGoing.set(false);
        // Without the interrupt, a thread waiting in take() only notices the cleared flag after
        // the next task arrives and runs.
        if (argInterrupt) {
            LOG.debug(() -> "Interrupting processing thread '" + getName() + "'.");
            interrupt();
        }
    }

    public void submitWork(Runnable argWork, boolean argBlocking) {
        if (argBlocking) {
            // Waiting from the worker itself would block on a task queued behind the current one,
            // so the task runs inline and its exceptions propagate directly.
            if (Thread.currentThread() == this) {
                argWork.run();
            } else {
                FutureTask<Void> work = new FutureTask<>(argWork, null);
                _work.add(work);
                try {
                    work.get();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    LOG.warn("Interrupted while waiting for work of '" + getName() + "' to be completed.", ex);
                } catch (ExecutionException ex) {
                    // As when the task runs inline, its failure reaches the submitter.
                    Throwables.throwIfUnchecked(ex.getCause());
                    throw new RuntimeException(ex.getCause());
                }
            }
        } else {
            _work.add(argWork);
        }
    }
}
