package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Utility class for the allocation of threads.
 */
public class ThreadPool {

	/**
	 * Stack of available threads.
	 */
	private static Stack idle = new Stack();

	/**
	 * List of all threads allocated by this pool.
	 */
	private static List all = new ArrayList();

	/**
	 * Total number of threads allocated.
	 */
	private static int count = 0;

	/**
	 * Indicates if the thread pool is disabled - if true, then threads released
	 * back will not be returned to the pool.
	 */
	private static boolean disabled = false;

	/**
	 * Maximum number of milli seconds a thread can be idle before exiting.
	 */
	private static long timeout = 60000L;

	/**
	 * Return the currently configure thread timeout (in milli seconds).
	 */
	public synchronized static long getTimeout() {
		return timeout;
	}

	/**
	 * Obtain a thread.
	 */
	private static synchronized PooledThread obtain() {
		PooledThread pt = null;
		if (idle.size() > 0) {
			// Most recently released threads are reused first; their per-task context is cleared
			// first.
			pt = (PooledThread) idle.pop();
			pt.clearContext();
		} else {
			pt = new PooledThread();
			// The thread is started before it gets work; its worker waits for the first offer.
			pt.start();
			all.add(pt);
			count++;
		}
		pt.setName("Unnamed");
		return pt;
	}

	/**
	 * Execute a task using the thread pool.
	 * 
	 * @param r
	 *            Task to execute.
	 */
	public static PooledThread execute(Runnable r) {
		return execute(r, null);
	}

	/**
	 * Execute a task using the thread pool.
	 * 
	 * @param r
	 *            Task to execute.
	 * @param name
	 *            Name to assign to the thread.
	 */
	public static PooledThread execute(Runnable r, String name) {
		PooledThread t = obtain();
		if (name != null) {
			t.setName(name);
		}
		// A thread taken from the stack may already have timed out, so this loops until an offer
		// is accepted.
		while (!t.execute(r)) {
			t = obtain();
			if (name != null) {
				t.setName(name);
			}
		}
		return t;
	}

	/**
	 * Release a thread that has successfully completed its allocated work.
	 * 
	 * @param t
	 *            Thread to release.
	 */
	protected synchronized static void release(PooledThread t) {
		// When disabled, finished threads sit idle until their timeout stops them.
		if (disabled) {
			return;
		}
		// Runs on the pooled thread itself after each task, marking it idle by name.
		t.setName("Pooled");
		idle.push(t);
	}

	/**
	 * Unregister a thread from the pool once its worker has stopped.
	 * 
	 * @param t
	 *            Thread being unregistered.
	 */
	protected synchronized static void unregister(PooledThread t) {
		// A timed-out thread can still be on the idle stack; execute's retry skips it.
		all.remove(t);
		count--;
	}
}
