package app.util;

import arc.Clock;

/**
 * Worker thread.
 */
class PoolWorker implements Runnable {

	/**
	 * The currently pending task.
	 */
	private Runnable pending = null;

	/**
	 * The thread being wrapped.
	 */
	private PooledThread owner;

	/**
	 * Indicates if the worker has stopped accepting tasks.
	 */
	private boolean stopped = false;

	/**
	 * Constructor.
	 */
	public PoolWorker(PooledThread owner) {
		this.owner = owner;
	}

	/**
	 * Offer the supplied runnable to the worker.
	 * 
	 * @param r
	 *            Runnable instance.
	 * @return <b>True</b> if the runnable was accepted, false if not.
	 */
	public synchronized boolean offer(Runnable r) {
		// Once stopped the worker never accepts work again, so a refused offer tells the pool to
		// use another thread.
		if (stopped) {
			return false;
		}
		// Replaces any task still pending rather than queueing it.
		pending = r;
		notify();
		return true;
	}

	/**
	 * Run tasks as they arrive until no task arrives within the pool timeout.
	 */
	public void run() {

		boolean run = true;

		while (run) {
			Runnable r = awaitTask(ThreadPool.getTimeout());
			if (r == null) {
				// A null task means idle timeout or stop, which ends the loop and removes the
				// thread from the pool.
				break;
			}
			Object ctx = null;
			if (PooledThread.listener != null) {
				ctx = PooledThread.listener.before(r);
			}
			runTask(r);
			if (PooledThread.listener != null) {
				PooledThread.listener.after(r, ctx);
			}
			// The thread goes back on the idle stack only after the listener's after call.
			ThreadPool.release(owner);
		}

		ThreadPool.unregister(owner);
	}

	/**
	 * Wait for a new task to arrive.
	 */
	private synchronized Runnable awaitTask(long timeout) {
		Runnable r = null;
		long started = Clock.now();
		while (pending == null) {
			try {
				// wait can return early or spuriously, so elapsed time is checked against the full
				// timeout below.
				wait(timeout);
			} catch (Throwable t) {
			}
			if (stopped) {
				return null;
			}
			if (pending != null) {
				break;
			}
			long now = Clock.now();
			// stopped is set under the same lock as offer, so no task can be accepted after the
			// worker quits.
			if (now - started >= timeout) {
				stopped = true;
				return null;
			}
		}
		r = pending;
		pending = null;
		return r;
	}

	/**
	 * Run the currently pending task
	 */
	private void runTask(Runnable r) {
		owner.setBusy(true);
		// A task that throws is reported as an uncaught exception would be, and the thread goes on.
		try {
			r.run();
		} catch (Throwable t) {
			owner.getUncaughtExceptionHandler().uncaughtException(owner, t);
		}
		owner.setBusy(false);
	}
}
