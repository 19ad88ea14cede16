package arc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed set of threads running submitted tasks. waitForCompletion waits until every task
 * submitted so far has run, and rethrows the first failure of a task, unchecked.
 */
public class WorkerPool {

    private final ExecutorService executor;
    private int pending;
    private Throwable failure;

    public WorkerPool(String name, int threads, ThreadFactory factory) {
        // Core and maximum sizes are equal and the queue has no bound, so at most threads tasks
        // run at once and the others wait in the queue.
        this.executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), factory);
        this.pending = 0;
        this.failure = null;
    }

    public void submit(final Runnable task) {
        synchronized (this) {
            // Counted before execute, so waitForCompletion cannot see zero while the task is still
            // being handed over.
            this.pending++;
        }
        try {
            this.executor.execute(new Runnable() {
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        failed(t);
                    } finally {
                        // In finally, so a task that fails still lowers the count and wakes
                        // waiters.
                        done();
                    }
                }
            });
        } catch (RuntimeException e) {
            // execute refused the task, so the count is undone; otherwise waitForCompletion would
            // wait forever.
            done();
            throw e;
        }
    }

    private synchronized void failed(Throwable t) {
        // Only the first failure is kept; later ones are dropped.
        if (this.failure == null) {
            this.failure = t;
        }
    }

    private synchronized void done() {
        this.pending--;
        notifyAll();
    }

    public void waitForCompletion() {
        Throwable t;
        synchronized (this) {
            try {
                while (this.pending > 0) {
                    wait();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before the InterruptedException is thrown on.
                Thread.currentThread().interrupt();
                throw rethrow(e);
            }
            t = this.failure;
            // Cleared, so each failure is thrown once and the pool can be waited on again.
            this.failure = null;
        }
        if (t != null) {
            throw rethrow(t);
        }
    }

    /**
     * Queued tasks still run; no new tasks are taken.
     */
    public void shutdown() {
        this.executor.shutdown();
    }

    /**
     * Throws the throwable unchecked; the pool's tasks use it too, so their failures reach
     * waitForCompletion as they are.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original throwable is thrown as it is; the return type
        // lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
